/*
 * Writes app log lines to a local file and queues them as JSON items for batched upload to a
 * remote collector. log appends to the file through writeLog and, when uploading is on, adds an
 * item to pendingLogs, which is capped at 500 by dropping the oldest. An "E" level schedules
 * flushPending on a single daemon thread three seconds later. flushPending snapshots the queue and
 * posts it with device and session details; on a 2xx or 400 response it removes the sent items and
 * rewrites the queue file through saveQueue. appContext is lateinit and is read by flushPending
 * and buildStatusJson, while enabled gates both file logging and uploading.
 */
package app.audio

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object RemoteLogger {
    /**
     * log enforces this cap by dropping items oldest first.
     */
    private const val MAX_PENDING = 500

    lateinit var appContext: Context
    /** Dirección del colector de registros; las pruebas la apuntan a este equipo. */
    @Volatile @JvmField var logEndpoint = "https://logs.example/api/radios_log.php"
    @JvmField var enabled = false
    @Volatile @JvmField var uploadEnabled = true
    @JvmField var logFile: File? = null
    @JvmField var queueFile: File? = null
    /**
     * First 8 characters of a random UUID, new each time the process starts and sent as "ses" with
     * every batch.
     */
    @JvmField val sessionId = UUID.randomUUID().toString().take(8)
    /**
     * SimpleDateFormat is not thread-safe; writeLog only uses it while holding the log file's
     * monitor.
     */
    @JvmField val logDateFormat = SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.US)
    /**
     * log and flushPending lock on this list itself; saveQueue reads it without taking the lock.
     */
    @JvmField val pendingLogs = ArrayList<JSONObject>()
    /**
     * A single daemon thread runs scheduled flushes one after another and does not keep the
     * process alive.
     */
    @JvmField val flushExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(DaemonThreadFactory())
    @JvmField var appVersion = "?"
    @Volatile @JvmField var networkAvailable = true

    @Volatile @JvmField var networkState = "?"
    @Volatile @JvmField var visibleCount = 0
    @JvmField var statusTime = 0L
    @Volatile @JvmField var extraInfo = ""
    @Volatile @JvmField var handler: ((Boolean) -> Any?)? = null

    /**
     * All probes run inside one runCatching, so if one throws, the keys gathered before it are
     * kept and the rest are skipped. statusTime is updated either way. Calling registerReceiver
     * with a null receiver returns the sticky battery intent without registering anything.
     */
    fun buildStatusJson(): String {
        val j = JSONObject()
        runCatching {
            val bat = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            // Gives a percentage: level 45 on scale 50 gives 90. It is -1 when the level is
            // unavailable.
            j.put("bateria", if (level >= 0) level * 100 / scale else -1)
                .put("cargando", (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
            val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            j.put("ahorroBateria", pm.isPowerSaveMode)
                .put("sinOptimizar", pm.isIgnoringBatteryOptimizations(appContext.packageName))
                .put("doze", pm.isDeviceIdleMode)
            j.put("red", networkState).put("pantalla", visibleCount > 0)
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            j.put("volumen", "${am.getStreamVolume(AudioManager.STREAM_MUSIC)}/${am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
            // appStandbyBucket exists only from Android P (API 28).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val usm = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as android.app.usage.UsageStatsManager
                j.put("bucket", usm.appStandbyBucket)
            }
            val mi = android.app.ActivityManager.MemoryInfo()
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).getMemoryInfo(mi)
            // Divides by 1048576 bytes per MiB.
            j.put("ramLibreMB", mi.availMem / 1048576).put("memBaja", mi.lowMemory)
        }
        statusTime = System.currentTimeMillis()
        return j.toString()
    }

    /**
     * Hashes a device id with the "radios:" prefix through SHA-256 and keeps the first 40 of the
     * 64 hex characters. When ANDROID_ID is null, blank or equal to one fixed value, a random UUID
     * is generated once and stored under "did_alt", so later calls reuse it.
     */
    fun hashedDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("chismoso", Context.MODE_PRIVATE)
        val raw = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        val androidId = if (raw.isNullOrBlank() || raw == "9774d56d682e549c") {
            prefs.getString("did_alt", null) ?: UUID.randomUUID().toString()
                .also { prefs.edit().putString("did_alt", it).apply() }
        } else raw
        return MessageDigest.getInstance("SHA-256").digest("radios:$androidId".toByteArray())
            .joinToString("") { "%02x".format(it) }.substring(0, 40)
    }

    /**
     * Returns early when logging or uploading is off or the queue is empty. The batch is a copy,
     * so log can keep adding items while the request runs.
     */
    @JvmStatic fun flushPending() {
        if (!enabled || !uploadEnabled) return
        val batch = synchronized(pendingLogs) {
            if (pendingLogs.isEmpty()) return
            ArrayList(pendingLogs)
        }
        // Any network or JSON failure is swallowed, and the items stay in pendingLogs for a later
        // flush.
        runCatching {
            val payload = JSONObject().put("did", hashedDeviceId(appContext))
                .put("ses", sessionId).put("ver", appVersion)
                .put("marca", Build.MANUFACTURER ?: "").put("modelo", Build.MODEL ?: "")
                .put("android", Build.VERSION.RELEASE ?: "").put("sdk", Build.VERSION.SDK_INT)
                .put("idioma", Locale.getDefault().toLanguageTag()).put("zona", TimeZone.getDefault().id)
                .put("pais", Locale.getDefault().country)
                .put("prueba", isEmulator())
                .put("items", JSONArray(batch))
            (URL(logEndpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }.let { conn ->
                conn.outputStream.use { it.write(payload.toString().toByteArray()) }
                // Reading the response code waits for the server reply; the body is then read and
                // discarded.
                val code = conn.responseCode
                (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
                conn.disconnect()
                // A 400 response also removes the batch, so a payload the server rejects is not
                // resent; any other code keeps it queued.
                if (code in 200..299 || code == 400) {
                    synchronized(pendingLogs) {
                        // JSONObject does not override equals, so removeAll matches by identity.
                        // Only the exact items sent are removed, even if new items arrived
                        // meanwhile.
                        pendingLogs.removeAll(batch.toSet())
                        saveQueue()
                    }
                }
            }
        }
    }

    /**
     * Replaces the file with one JSON object per line. It does nothing when queueFile is null, and
     * write errors are ignored.
     */
    @JvmStatic fun saveQueue() {
        runCatching {
            queueFile?.writeText(pendingLogs.joinToString("\n") { it.toString() })
        }
    }

    /**
     * det is appended to the file line only when it is non-empty and shorter than 160 characters.
     * The queued item keeps up to 1400 characters of det and up to 480 of msg.
     */
    @JvmStatic fun log(level: String, tag: String, msg: String, det: String) {
        if (!enabled) return
        val full = if (det.isEmpty() || det.length >= 160) "" else " · $det"
        writeLog(level, tag, msg + full)
        if (!uploadEnabled) return
        val item = JSONObject()
            .put("t", System.currentTimeMillis()).put("n", level).put("tag", tag)
            .put("msg", msg.take(480)).put("det", det.take(1400))
        synchronized(pendingLogs) {
            pendingLogs.add(item)
            // The 501st item, for example, pushes out the oldest one.
            while (pendingLogs.size > MAX_PENDING) pendingLogs.removeAt(0)
        }
        val urgent = level == "E"
        // Only "E" items trigger a flush here, 3 seconds later on the log thread; other levels
        // wait for a later flush.
        if (urgent) flushExecutor.schedule(Runnable { flushPending() }, 3, TimeUnit.SECONDS)
    }

    /**
     * When logFile is null, nothing is written. Once the file exceeds 300_000 bytes, it is
     * rewritten with only its last 200,000 characters before the new line is appended.
     */
    @JvmStatic fun writeLog(level: String, tag: String, msg: String) {
        runCatching {
            val f = logFile ?: return
            synchronized(f) {
                if (f.exists() && f.length() > 300_000) {
                    val keep = f.readText()
                    f.writeText(keep.substring(keep.length - minOf(200_000, keep.length)))
                }
                f.appendText("${logDateFormat.format(Date())} $level [$tag] $msg\n")
            }
        }
    }

    /**
     * Guesses from build properties whether the device is an emulator; the result is sent as
     * "prueba".
     */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || "emulator" in Build.FINGERPRINT ||
            Build.MODEL.contains("sdk", true) || Build.PRODUCT.contains("sdk", true)

    /**
     * Names its threads "radio-log" and marks them as daemon threads.
     */
    private class DaemonThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable?): Thread? {
            val thread = Thread(runnable, "radio-log")
            thread.setDaemon(true)
            return thread
        }
    }

    /**
     * Checks transports in order: Wi-Fi, then cellular, then Ethernet. A null network or missing
     * capabilities gives "sin red".
     */
    @JvmStatic fun networkType(cm: ConnectivityManager, net: Network?): String {
        val caps = net?.let { cm.getNetworkCapabilities(it) } ?: return "sin red"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "datos móviles"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "otra"
        }
    }

}
