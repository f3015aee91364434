/*
 * Keeps one ExoPlayer running inside a media session service so a radio stream survives with the
 * screen off, and reuses that player to sound an alarm station behind a full-screen notification.
 * onCreate builds the player, stores it in the shared PlaybackController player slot and attaches
 * listeners, and onDestroy undoes all of it. onAudioInterrupted runs reconnection, tracking one
 * recovery episode through recovering, retryCount and cutStartTime and posting retryTask on the
 * shared handler with growing delays. Alarm starts arrive as an intent action in onStartCommand,
 * which parses the JSON extra and passes it to showAlarm.
 */
package lat.nrh.radios

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.audio.AlarmScheduler
import app.audio.AudioEffects
import app.audio.AudioSessionListener
import app.audio.AudioSinkFactory
import app.audio.DelayedActionTask
import app.audio.PlaybackController.handler
import app.audio.PlaybackController.player
import app.audio.PlaybackController.runScript
import app.audio.PlaybackController.startSleepTimer
import app.audio.PlaybackErrorLogger
import app.audio.PlatformCompat
import app.audio.RadioPlayerListener
import app.audio.RemoteLogger
import app.audio.SensorToggleTask
import app.audio.ServiceRunnable
import app.audio.ShakeDetector
import app.audio.VolumeFader
import org.json.JSONObject
import app.sequence.ServiceReadyListener
import app.checks.Counter

/**
 * Servicio en primer plano: mantiene la transmisión viva con la pantalla
 * apagada y muestra los controles en la notificación / menú del teléfono.
 */
class RadioService : MediaSessionService() {

    var mediaSession: MediaSession? = null
    @JvmField var alarmRingtone: Ringtone? = null
    var fadeTask: VolumeFader? = null
    /**
     * Set by showAlarm and cleared in onDestroy.
     */
    @JvmField var alarmActive = false

    /**
     * Counts attempts in the current recovery episode and indexes retryDelays; it is reset here
     * when the limit is reached.
     */
    @JvmField var retryCount = 0
    /**
     * Wall-clock time of the first cut in an episode; later retries in the same episode leave it
     * untouched.
     */
    @JvmField var cutStartTime = 0L
    @JvmField var recovering = false
    @JvmField var lastUnderrunLog = 0L

    /**
     * Backoff in milliseconds: the first attempt waits 1 s, the eighth 60 s, and any attempt past
     * the table falls back to 60 s.
     */
    val retryDelays = longArrayOf(1000, 3000, 6000, 12000, 20000, 30000, 45000, 60000)
    /**
     * With 30 attempts the table gives 177 s and the remaining 22 attempts add 22 × 60 s, so
     * recovery gives up after roughly 25 minutes.
     */
    val maxRetries = 30

    /**
     * Posted by onAudioInterrupted and removed in onDestroy.
     */
    @JvmField val retryTask = ServiceRunnable(this, 0)

    /**
     * Cancelled at every interruption and in onDestroy.
     */
    @JvmField val watchdogTask = ServiceRunnable(this, 1)

    val playerListener = RadioPlayerListener(this)

    val analyticsListener = PlaybackErrorLogger(this)

    fun showAlarm(d: JSONObject) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, and the channel has no sound because the audio comes
        // from the player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel("alarma", "Alarm", NotificationManager.IMPORTANCE_HIGH)
            ch.setSound(null, null); ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(ch)
        }
        // Missing objects become empty, so every optString below returns its fallback.
        val st = d.optJSONObject("st") ?: JSONObject()
        val tx = d.optJSONObject("tx") ?: JSONObject()
        // Both parts are zero-padded to two digits, so hour 7 and minute 5 become "07:05", and
        // missing keys give "00:00".
        val hora = String.format("%02d:%02d", d.optInt("h"), d.optInt("m"))
        RemoteLogger.extraInfo = st.optString("n")
        RemoteLogger.log("I", "alarma", "suena la alarma de las $hora",
            "${RemoteLogger.extraInfo} · ${RemoteLogger.buildStatusJson()}")
        // Request code 5 keeps this intent apart from the session activity intent (code 0), and
        // the extra marks the launch as coming from the alarm.
        val open = android.app.PendingIntent.getActivity(this, 5, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("alarma", true), android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, "alarma")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("⏰ ${hora}").setContentText(st.optString("n"))
            .setCategory(Notification.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true)
            .setContentIntent(open).setFullScreenIntent(open, true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, tx.optString("det", "Stop"), android.app.PendingIntent.getBroadcast(this, 1, Intent(this, AlarmReceiver::class.java).setAction("lat.nrh.radios.ALARMA_DETENER"), android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, tx.optString("pos", "Snooze"), android.app.PendingIntent.getBroadcast(this, 2, Intent(this, AlarmReceiver::class.java).setAction("lat.nrh.radios.ALARMA_POSPONER"), android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)).build()
        // From API 29 the foreground start goes through PlatformCompat; older versions use
        // startForeground with id 777.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PlatformCompat.startForegroundNotification(this, n) else startForeground(777, n)
        AlarmScheduler.activeAlarm = d; alarmActive = true
        // Any earlier ringtone is stopped so it cannot play on top of the stream.
        alarmRingtone?.stop(); alarmRingtone = null

        // Suena la radio de la alarma directamente por ExoPlayer.
        val exo = player ?: return
        // Runs only when the shared player exists; otherwise the alarm notification is shown
        // without audio.
        val meta = MediaMetadata.Builder()
            .setTitle(st.optString("n")).setArtist("⏰ ${hora}").apply {
                // Artwork is set only when a non-empty URI is given.
                val f = st.optString("f"); if (f.isNotEmpty()) setArtworkUri(android.net.Uri.parse(f))
            }.build()
        // Replaces whatever was playing with the alarm station.
        exo.setMediaItem(MediaItem.Builder().setUri(st.optString("u")).setMediaMetadata(meta).build())
        // The ramp is on unless the JSON explicitly disables it, in which case playback starts at
        // full volume.
        val ramp = d.optBoolean("rampa", true)
        exo.volume = if (ramp) 0f else 1f
        exo.prepare(); exo.play()
        // Any earlier fade is cancelled first so two fades never run on the same player.
        fadeTask?.let { handler.removeCallbacks(it) }
        // The new fade is posted 1 s after playback starts.
        if (ramp) { fadeTask = VolumeFader(Counter(), 1).also { handler.postDelayed(it, 1000) } }
        // La UI se avisa por JS.
        runScript("window.NT&&NT.alarmaSuena&&NT.alarmaSuena()")
    }

    fun onAudioInterrupted(reason: String) {
        val p = player ?: return
        // The watchdog is cancelled before the pause check, so even a deliberate pause clears it.
        handler.removeCallbacks(watchdogTask)
        if (!p.playWhenReady) return           // pausado a propósito, no es un corte

        // Only the first cut of an episode logs and records the start time; repeated calls just
        // schedule more retries.
        if (!recovering) {
            recovering = true
            cutStartTime = System.currentTimeMillis()
            RemoteLogger.log("W", "corte", "el audio se cortó: $reason", "${RemoteLogger.extraInfo} · ${RemoteLogger.buildStatusJson()}")
        }
        // After the limit the episode ends and the counter is reset, so the next cut starts again
        // at a 1 s delay.
        if (retryCount >= maxRetries) {
            RemoteLogger.log("E", "rendido", "no se pudo recuperar el audio tras $retryCount intentos", "${RemoteLogger.extraInfo} · ${RemoteLogger.buildStatusJson()}")
            recovering = false; retryCount = 0
            runScript("window.NT&&NT.ev('err')")   // avisa a la UI del error
            return
        }
        // With retryCount 2 this waits 6000 ms, and from 8 upward it waits 60000 ms.
        val delayMs = retryDelays.getOrElse(retryCount) { 60_000L }
        retryCount++
        RemoteLogger.log("I", "recupera", "intento $retryCount en ${delayMs / 1000} s", "")
        // Le avisamos a la UI: 'buf'.
        runScript("window.NT&&NT.ev('buf')")
        // Removing first keeps at most one retry pending.
        handler.removeCallbacks(retryTask)
        handler.postDelayed(retryTask, delayMs)
    }

    override fun onCreate() {
        super.onCreate()
        RemoteLogger.log("I", "servicio", "servicio de audio creado", "")
        // Connect and read timeouts of 15 s, and redirects may switch between http and https.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("RadiosDelMundo/2.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(15000)
        // ExoPlayer se construye con una fábrica de renderers propia (AudioSinkFactory)
        val renderers = AudioSinkFactory(this)
        // The true flag lets the player manage audio focus.
        val exo = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .setHandleAudioBecomingNoisy(true)   // auriculares fuera → pausa
            .setWakeMode(C.WAKE_MODE_NETWORK)    // mantiene la red despierta
            .build()
        exo.addListener(playerListener)
        exo.addAnalyticsListener(analyticsListener)
        val open = android.app.PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)
        mediaSession = MediaSession.Builder(this, exo).setSessionActivity(open).build()
        // La sesión se registra en el servicio para que publique la notificación multimedia.
        addSession(mediaSession!!)
        // Publishing the player makes it visible to showAlarm, onAudioInterrupted and the other
        // PlaybackController users.
        player = exo
        exo.addListener(AudioSessionListener(this))
        // Efectos de audio sobre la sesión del reproductor
        AudioEffects.apply(applicationContext, exo.audioSessionId)
        // Cleared again in onDestroy.
        RemoteLogger.handler = ServiceReadyListener(this)
    }

    override fun onDestroy() {
        val p = player
        // Captured before teardown so the log can show whether the service died while it should
        // have been sounding.
        val playing = p != null && p.playWhenReady
        RemoteLogger.log(if (playing) "W" else "I", "servicio",
            "servicio de audio destruido" + (if (p != null && p.playWhenReady) " MIENTRAS DEBÍA SONAR (estado ${stateName(p.playbackState)})" else ""),
            if (playing) RemoteLogger.buildStatusJson() else "")
        RemoteLogger.flushExecutor.execute(DelayedActionTask(0))
        // Pending retry, watchdog and fade callbacks are removed before the player is released, so
        // none of them runs against a released player.
        handler.removeCallbacks(retryTask); handler.removeCallbacks(watchdogTask)
        RemoteLogger.handler = null
        fadeTask?.let { handler.removeCallbacks(it) }
        try { alarmRingtone?.stop() } catch (_: Throwable) {}
        alarmRingtone = null; alarmActive = false
        ShakeDetector.appContext?.let { handler.post(SensorToggleTask(it)) }; startSleepTimer(0)
        // The session's player is released before the session, and clearing the shared slot makes
        // later calls return early.
        mediaSession?.run { player.release(); release() }; mediaSession = null; player = null
        super.onDestroy()
    }

    /**
     * Returns null once onDestroy has run.
     */
    override fun onGetSession(info: MediaSession.ControllerInfo) = mediaSession

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Alarma: no se relanza si el sistema mata el servicio.
        if (intent?.action == "lat.nrh.radios.ALARMA") {
            // A missing extra parses as an empty object, and malformed JSON or any failure while
            // showing the alarm stops the service.
            try { showAlarm(JSONObject(intent.getStringExtra("al") ?: "{}")) } catch (_: Throwable) { stopSelf() }
            return START_NOT_STICKY
        }
        // Any other start goes through normal media session handling.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(intent: Intent?) {
        RemoteLogger.log("I", "servicio", "la app se quitó de Recientes · ${if (player?.playWhenReady == true) "sigue sonando" else "se detiene el servicio"}", "")
        // The service keeps running after the task is removed only while the player still wants to
        // play.
        if (player?.playWhenReady != true) stopSelf()
    }

    companion object {
        /** Nombre legible del estado de reproducción. */
        @JvmStatic
        fun stateName(state: Int): String = when (state) {
            // Any unknown value maps to "?".
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "?"
        }
    }
}
