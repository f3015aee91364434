/*
 * Exposes native Android features to a WebView page through @JavascriptInterface methods: playback
 * control, local key-value storage, alarms, diagnostic logging, sharing, vibration and the system
 * bars. The WebView calls these methods on its own bridge thread. Work on the player is therefore
 * posted to PlaybackController.handler, slow work goes to new threads, and view changes go to the
 * UI thread. State is shared through singletons such as PlaybackController, PlayerState,
 * RemoteLogger and AlarmScheduler. Structured results come back as pipe-delimited or JSON text.
 */
package app.audio

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.JavascriptInterface
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import lat.nrh.radios.AlarmReceiver
import lat.nrh.radios.MainActivity
import lat.nrh.radios.RadioService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puente nativo expuesto a la página (objeto JavaScript "Nativo").
 */
class JsBridge(@JvmField val activity: MainActivity) {

    @JavascriptInterface
    fun version(): String = "3.1"

    @JavascriptInterface
    fun play(json: String) {
        val o = JSONObject(json)
        RemoteLogger.extraInfo = o.optString("n")
        // If the URL cannot be parsed, the host part of the log line becomes "?" instead of
        // failing the whole call.
        val host = try { Uri.parse(o.optString("u")).host } catch (_: Throwable) { "?" }
        // A missing "live" key counts as live, so only an explicit false logs "episodio".
        val ctx = o.optString("n") + " · " + host + " · " + (if (o.optBoolean("live", true)) "en vivo" else "episodio")
        // The full status JSON is attached only when more than 300000 ms (5 minutes) have passed
        // since RemoteLogger.statusTime; otherwise an empty string is sent.
        RemoteLogger.log("I", "play", ctx,
            if (System.currentTimeMillis() - RemoteLogger.statusTime > 5 * 60_000L) RemoteLogger.buildStatusJson() else "")
        // PlayerState is reset here on the bridge thread, before the play task is posted, so it
        // happens ahead of that task.
        PlayerState.reset()
        PlaybackController.handler.post(PlayTask(this, o, 1))
    }

    @JavascriptInterface
    fun toggle() { PlaybackController.handler.post(DelayedActionTask(4)) }
    @JavascriptInterface
    fun pausa()  { runOnMain { PlaybackController.player?.pause() } }
    @JavascriptInterface
    fun detener(){ runOnMain { PlaybackController.player?.pause(); PlaybackController.player?.seekTo(0) } }
    @JavascriptInterface
    fun seek(ms: Long) { PlaybackController.handler.post(SeekRunnable(ms)) }
    @JavascriptInterface
    fun velocidad(valor: Double) { runOnMain { PlaybackController.player?.playbackParameters = PlaybackParameters(valor.toFloat(), 1f) } }

    @JavascriptInterface
    fun get(id: Int, url: String) {
        // The task runs on a fresh thread, so the bridge call returns at once. The id is handed to
        // the task together with the URL.
        Thread { HttpOrPresetTask(url, this, id).run() }.start()
    }

    /** "posición|duración|velocidad|búfer"; la duración es -1 si no se conoce. */
    @JavascriptInterface
    fun pos(): String {
        val p = PlaybackController.player ?: return "0|-1|1|0"
        // ExoPlayer reports C.TIME_UNSET while the duration is unknown, for example on a live
        // stream; it is turned into -1 for the page.
        val d = p.duration.let { if (it == C.TIME_UNSET) -1L else it }
        // Example: position 12000 ms, unknown duration, normal speed and buffer at 15000 gives
        // "12000|-1|1.0|15000".
        return "${p.currentPosition}|$d|${p.playbackParameters.speed}|${p.bufferedPosition}"
    }

    @JavascriptInterface
    fun guardar(k: String, v: String) { activity.getSharedPreferences("datos", Context.MODE_PRIVATE).edit().putString(k, v).apply() }
    @JavascriptInterface
    fun leer(k: String): String = activity.getSharedPreferences("datos", Context.MODE_PRIVATE).getString(k, "") ?: ""

    @JavascriptInterface
    fun idioma(): String = java.util.Locale.getDefault().toLanguageTag()

    @JavascriptInterface
    fun abrir(url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is added before the intent is started. If no app can handle
            // the URI, the error is swallowed.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {}
    }

    @JavascriptInterface
    fun compartir(texto: String) {
        val intent = Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, texto), "Compartir").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /** Código de país ISO en mayúsculas según la red, la SIM o la configuración regional. */
    @JavascriptInterface
    fun pais(): String {
        try {
            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A blank network country falls back to the SIM. Example: network "" and SIM "mx"
            // gives "MX".
            val code = tm.networkCountryIso?.takeIf { it.isNotBlank() } ?: tm.simCountryIso
            if (!code.isNullOrBlank()) return code.uppercase()
        } catch (_: Throwable) {}
        // Reached when neither source gives a code or the telephony lookup throws.
        return java.util.Locale.getDefault().country.uppercase()
    }

    // ---- diagnóstico: la página alimenta el registro y lo lee ----------------
    @JavascriptInterface
    fun chisme(lvl: String, evento: String, datosJson: String, contexto: String) {
        // The page's values are trimmed: "warn" becomes level "w", and the event is cut to 20
        // characters.
        RemoteLogger.log(lvl.take(1), evento.take(20), datosJson, contexto)
    }
    /**
     * The flush runs on RemoteLogger's executor, not on the bridge thread.
     */
    @JavascriptInterface fun chismeAhora() { RemoteLogger.flushExecutor.execute { RemoteLogger.flushPending() } }
    @JavascriptInterface
    fun chismeEnviar(on: Boolean) {
        RemoteLogger.uploadEnabled = on
        RemoteLogger.appContext.getSharedPreferences("chismoso", Context.MODE_PRIVATE).edit().putBoolean("enviar", on).apply()
        // Switching uploads off empties the pending queue under its own lock and saves the empty
        // queue.
        if (!on) synchronized(RemoteLogger.pendingLogs) { RemoteLogger.pendingLogs.clear(); RemoteLogger.saveQueue() }
        RemoteLogger.writeLog("I", "app", if (on) "envío de informes ACTIVADO" else "envío de informes DESACTIVADO")
    }
    @JavascriptInterface fun chismeEstado(): Boolean = RemoteLogger.uploadEnabled

    /** Últimas 220 líneas del registro local, o "" si no hay. */
    @JavascriptInterface
    fun registro(): String = try {
        // A null logFile or a read error both return "".
        RemoteLogger.logFile?.let { f -> f.readLines().takeLast(220).joinToString("\n") } ?: ""
    } catch (_: Throwable) { "" }

    // ---- voz: idioma de la síntesis de habla ---------------------------------
    @JavascriptInterface
    fun voz(lang: String) = activity.runOnUiThread(VoiceAndColorTask(this, lang))

    // ---- alarmas --------------------------------------------------------------
    @JavascriptInterface
    fun alarmas(): String {
        val lista = try {
            // Corrupt stored JSON gives an empty array, so the page always receives valid JSON.
            JSONArray(activity.getSharedPreferences("alarmas", Context.MODE_PRIVATE).getString("l", "[]"))
        } catch (_: Throwable) { JSONArray() }
        return lista.toString()
    }

    @JavascriptInterface
    fun alarmaGuardar(json: String) {
        val c = activity
        // The previous ids are taken before the new list overwrites the stored one; reading them
        // after the save would lose them.
        val anteriores = AlarmScheduler.parseAlarmIds(AlarmScheduler.loadAlarms(c))
        val nuevas = JSONArray(json)
        c.getSharedPreferences("alarmas", Context.MODE_PRIVATE).edit().putString("l", nuevas.toString()).apply()
        // cancelar las alarmas que ya no están; si la lista nueva no trae ids, todas
        val ids = AlarmScheduler.parseAlarmIds(nuevas)
        // Example: previous ids {1,2,3} and new ids {2,4} cancel 1 and 3. A new list without any
        // ids cancels 1, 2 and 3.
        for (id in if (ids.isEmpty()) anteriores.toList() else anteriores.filterNotTo(mutableSetOf()) { it in ids }) {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // This must match the scheduled PendingIntent's action, component and request code
            // (the id) for cancel to find it; extras are ignored when PendingIntents are matched.
            val intent = Intent(c, AlarmReceiver::class.java).setAction("lat.nrh.radios.ALARMA").putExtra("id", id)
            am.cancel(PendingIntent.getBroadcast(c, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // Rescheduling runs after the cancellations and the save, so it works from the new list.
        AlarmScheduler.rescheduleAlarms(c)
    }

    /** Trabajo en segundo plano a partir de la imagen en `url`. */
    @JavascriptInterface
    fun color(url: String) {
        Thread(VoiceAndColorTask(url, this)).start()
    }

    @JavascriptInterface
    fun agitar(encendido: Boolean) { // sacudir el teléfono
        val c = activity
        // The choice is saved before the sensor task is posted.
        c.applicationContext.getSharedPreferences("agitar", Context.MODE_PRIVATE).edit().putBoolean("on", encendido).apply()
        ShakeDetector.appContext = c.applicationContext
        ShakeDetector.appContext?.let { app -> PlaybackController.handler.post(SensorToggleTask(app, ShakeDetector.instance)) }
    }

    @JavascriptInterface fun alarmaPosponer() { AlarmScheduler.snoozeAlarm(activity) }
    @JavascriptInterface fun alarmaDetener() {
        val c = activity
        RemoteLogger.log("I", "alarma", "alarma detenida", "")
        // The active alarm is cleared first, so alarmaSonando returns "" from this point on.
        AlarmScheduler.activeAlarm = null
        c.stopService(Intent(c, RadioService::class.java))
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(777)
        // The script checks that NT.alarmaFin exists, so a page without it does not throw.
        MainActivity.current?.evaluate("window.NT&&NT.alarmaFin&&NT.alarmaFin()")
    }
    /** Objeto JSON de la alarma sonando, o "". */
    @JavascriptInterface fun alarmaSonando(): String = AlarmScheduler.activeAlarm?.toString() ?: ""

    @JavascriptInterface
    fun alarmaPermiso(): Boolean {
        val c = activity
        // Below Android 12 (S) exact alarms need no grant, so the method returns true without
        // asking AlarmManager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
    }

    @JavascriptInterface
    fun alarmaPermisoPedir() {
        val c = activity
        runCatching {
            // On older versions this does nothing. runCatching swallows the error when no settings
            // screen handles the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) c.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + c.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // ---- barras del sistema -----------------------------------------------------
    @JavascriptInterface
    fun barras(ocultar: Boolean) = activity.runOnUiThread {
        val c = activity
        @Suppress("DEPRECATION") run {
            // Hiding combines LOW_PROFILE and FULLSCREEN; showing clears every flag.
            c.window.decorView.systemUiVisibility =
                if (ocultar) View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_FULLSCREEN
                else View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /** Vibración corta. Duración en ms. */
    @JavascriptInterface
    fun vibrar(ms: Int) {
        try {
            val vib = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // createOneShot throws for a duration of zero or less, and the catch absorbs that.
            vib.vibrate(VibrationEffect.createOneShot(ms.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Throwable) {}
    }

    /** Guarda los ajustes del habla en PlayerState; los niveles se acotan. */
    @JavascriptInterface
    fun habla(activo: Boolean, vMax: Int, vMin: Int, rachaCorta: Boolean, enPausa: Boolean) {
        PlayerState.enabled = activo
        // Example: vMax 50 is stored as 40 and vMin 2 as 6.
        PlayerState.levelMax = vMax.coerceIn(8, 40)
        PlayerState.levelMin = vMin.coerceIn(6, 30)
        PlayerState.useShortRun = rachaCorta
        PlayerState.paused = enPausa
    }

    @JavascriptInterface
    fun dormir(minutos: Int) = runOnMain { PlaybackController.startSleepTimer(minutos) }

    /** Aplica un preset del ecualizador. */
    @JavascriptInterface
    fun eq(preset: String, nivel: Int) {
        // The preset is applied only once a player exists, through whenReady starting at attempt
        // 0.
        runOnMain { whenReady(0) { HttpOrPresetTask(this, preset, nivel).run() } }
    }

    /**
     * Ejecuta `action` con el reproductor; si aún no existe, reintenta cada 100 ms
     * hasta 50 veces y después avisa a la página con un error.
     */
    fun whenReady(attempt: Int, action: (ExoPlayer) -> Unit) {
        val p = PlaybackController.player
        if (p != null) {
            action(p)
        } else if (attempt < 50) {
            // Attempts 0 to 49 retry, so the error is reported after about 5 seconds. Retries run
            // on the handler, while the first check runs on the caller's thread.
            PlaybackController.handler.postDelayed({ whenReady(attempt + 1, action) }, 100L)
        } else {
            PlaybackController.runScript("window.NT&&NT.ev('err')")
        }
    }

    /** Correr un bloque en el hilo principal. */
    private inline fun runOnMain(crossinline b: () -> Unit) { PlaybackController.handler.post { b() } }

}
