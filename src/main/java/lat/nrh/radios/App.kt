/*
 * Sets up RemoteLogger's shared state once per process: log and queue files, the upload flag, the
 * app version, and entries still queued on disk. Then it installs the crash handler and logs a
 * session header. It reports how the previous session ended, from a stored crash marker and, on
 * Android 11 and later, the newest exit record not yet logged. It also seeds the network state and
 * registers a callback for changes, and schedules a task that repeats every 20 s. Low-memory and
 * trim-memory callbacks are logged as warnings.
 */
package lat.nrh.radios

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import app.audio.CrashReporter
import app.audio.DelayedActionTask
import app.audio.NetworkMonitor
import app.audio.RemoteLogger
import java.io.File
import java.util.concurrent.TimeUnit

/** Inicializa el registro de la app, anota cómo terminó la sesión anterior
 *  y vigila los cambios de red. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // enabled is set to true only after the file, flag and queue setup below, so that setup is
        // skipped while the flag stays true.
        if (RemoteLogger.enabled) return
        RemoteLogger.appContext = applicationContext
        val ctx = RemoteLogger.appContext
        RemoteLogger.logFile = File(ctx.filesDir, "registro.txt")
        RemoteLogger.queueFile = File(ctx.filesDir, "pendiente.jsonl")
        // Upload defaults to true when the "enviar" key was never saved.
        RemoteLogger.uploadEnabled = ctx.getSharedPreferences("chismoso", Context.MODE_PRIVATE)
            .getBoolean("enviar", true)
        // Versión del app para identificar el registro.
        RemoteLogger.appVersion = try {
            // A null versionName or any exception gives "?".
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
        } catch (e: Throwable) { "?" }
        // Recuperar el pendiente de corridas anteriores.
        runCatching {
            // Keeps at most the last 500 non-blank lines and parses each one as a JSON object. If
            // one line fails to parse, runCatching stops the rest, but the lines added before it
            // stay in pendingLogs.
            RemoteLogger.queueFile?.takeIf { it.exists() }
                ?.let { f ->
                    f.readLines().filter { l -> !l.isBlank() }.takeLast(500)
                }
                ?.forEach {
                    RemoteLogger.pendingLogs.add(org.json.JSONObject(it))
                }
        }
        // Inicialización hecha: no se repite.
        RemoteLogger.enabled = true
        // Capturar crashes no atrapados.
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is passed along to CrashReporter rather than dropped.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter(prevHandler))
        // Encabezado de la sesión: deja constancia de la versión y el dispositivo.
        RemoteLogger.writeLog("I", "app", "──────── NATradio ${RemoteLogger.appVersion} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL} ────────")
        RemoteLogger.log("I", "app", "inicio de sesión", RemoteLogger.buildStatusJson())
        // Cierre de la sesión anterior: si el sistema cerró el app, lo dejamos
        // dicho (con el motivo).
        runCatching {
            val sp = ctx.getSharedPreferences("chismoso", Context.MODE_PRIVATE)
            // Marca de crash dejada por la sesión anterior.
            val crashPendiente = sp.getString("crash", "").orEmpty()
            if (crashPendiente.isNotEmpty()) {
                RemoteLogger.log("W", "salida",
                    "la sesión anterior terminó con un CRASH de la app", "")
                sp.edit().remove("crash").apply()
            }
            // getHistoricalProcessExitReasons exists only from API 30 (R).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                // On first run this is 0, so every record qualifies.
                val ultimo = sp.getLong("exit_ts", 0L)
                // El cierre más reciente de este proceso que aún no se anotó.
                val mortales = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 0)
                    .filter { it.timestamp > ultimo && it.processName == ctx.packageName }
                    .maxByOrNull { it.timestamp } ?: return@runCatching
                // The timestamp is stored before logging, so the same record is not reported
                // again. Older unlogged records are also passed over, because the cutoff jumps to
                // the newest one.
                sp.edit().putLong("exit_ts", mortales.timestamp).apply()
                val motivo = when (mortales.reason) {
                    android.app.ApplicationExitInfo.REASON_EXIT_SELF ->
                        "cierre normal"
                    android.app.ApplicationExitInfo.REASON_SIGNALED ->
                        "el sistema la mató (señal)"
                    android.app.ApplicationExitInfo.REASON_LOW_MEMORY ->
                        "Android la cerró por FALTA DE MEMORIA"
                    android.app.ApplicationExitInfo.REASON_CRASH ->
                        "error de la app (crash)"
                    android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ->
                        "fallo nativo (crash)"
                    android.app.ApplicationExitInfo.REASON_ANR ->
                        "la app no respondía (ANR)"
                    android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ->
                        "falló al iniciar"
                    android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE ->
                        "cambio de permisos"
                    android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
                        "uso excesivo de recursos"
                    android.app.ApplicationExitInfo.REASON_USER_REQUESTED ->
                        "la cerraste tú"
                    android.app.ApplicationExitInfo.REASON_USER_STOPPED ->
                        "detenida por el usuario"
                    android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED ->
                        "murió un proceso del que dependía"
                    android.app.ApplicationExitInfo.REASON_OTHER ->
                        "otro motivo (posible ahorro de batería del teléfono)"
                    android.app.ApplicationExitInfo.REASON_FREEZER ->
                        "congelada por el ahorro de batería"
                    android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE ->
                        "cambio del paquete"
                    android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED ->
                        "app actualizada"
                    else -> "motivo ${mortales.reason}"
                }
                // Cierres esperados (normal, usuario, paquete) van como I; el resto como W.
                val lvl = when (mortales.reason) {
                    android.app.ApplicationExitInfo.REASON_EXIT_SELF,
                    android.app.ApplicationExitInfo.REASON_USER_REQUESTED,
                    android.app.ApplicationExitInfo.REASON_USER_STOPPED,
                    android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
                    android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "I"
                    else -> "W"
                }
                // Lower importance values mean more important (FOREGROUND 100, FOREGROUND_SERVICE
                // 125, VISIBLE 200). The checks run in that order, so each record takes the first
                // range it fits.
                val importancia = when {
                    mortales.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ->
                        "estaba abierta en pantalla"
                    mortales.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE ->
                        "sonando en segundo plano"
                    mortales.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ->
                        "visible"
                    else -> "en segundo plano"
                }
                // pss is in KB, so 262144 becomes 256 MB. The description is cut to 160
                // characters.
                RemoteLogger.log(lvl, "salida", "$motivo · $importancia",
                    "RAM ${mortales.pss / 1024} MB · ${mortales.description.orEmpty().take(160)}" +
                    " · ${RemoteLogger.logDateFormat.format(java.util.Date(mortales.timestamp))}")
            }
        }
        // Red: estado inicial y callback para anotar los cambios en el registro.
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // If there is no active network, networkType is called with null.
            RemoteLogger.networkState = RemoteLogger.networkType(cm, cm.activeNetwork)
            // networkAvailable starts true only if a default network exists now. Later changes are
            // handled by NetworkMonitor.
            RemoteLogger.networkAvailable = cm.activeNetwork != null
            // Any failure is swallowed, leaving whatever network fields were already set.
            cm.registerDefaultNetworkCallback(NetworkMonitor(cm))
        } catch (t: Throwable) {}
        // Tarea periódica cada 20 s.
        RemoteLogger.flushExecutor.scheduleWithFixedDelay(
            DelayedActionTask(2), 20L, 20L, TimeUnit.SECONDS)
    }

    /** Deja constancia cuando Android avisa que hay poca memoria. */
    override fun onLowMemory() {
        super.onLowMemory()
        // Logged as a warning with an empty detail.
        RemoteLogger.log("W", "memoria", "poca memoria en el teléfono (onLowMemory)", "")
    }

    /**
     * Only levels of 10 or more are considered. For example, level 5 logs nothing, and level 30 is
     * logged as "30".
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= 10) {
            val nombre = when (level) {
                10 -> "RUNNING_LOW"
                15 -> "RUNNING_CRITICAL"
                20 -> "UI_HIDDEN"
                40 -> "BACKGROUND"
                60 -> "MODERATE"
                80 -> "COMPLETE"
                else -> level.toString()
            }
            // UI_HIDDEN no se anota.
            if (level != 20) {
                RemoteLogger.log("W", "memoria", "el sistema pide liberar memoria: $nombre", "")
            }
        }
    }
}
