/*
 * Runs one of two jobs on whatever thread executes it, chosen by the private mode that the
 * constructor used sets: an HTTP GET whose result is handed to the page's JavaScript through
 * host.activity.evaluate, or saving an equalizer preset and band and then reapplying audio
 * effects. The same two fields carry different data per mode: target holds the URL or the preset
 * name, and requestId holds the request id or the band.
 */
package app.audio

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runnable with two modes:
 *   - mode 0: fetches a URL and posts status and body to the page via
 *             window.NT&&NT.http(...)
 *   - mode 1: stores the equalizer preset and band and applies the effects
 *             to the current audio session
 */
class HttpOrPresetTask private constructor(private val mode: Int, private val host: JsBridge, private val target: String, private val requestId: Int) : Runnable {

    constructor(host: JsBridge, preset: String, band: Int) : this(1, host, preset, band)

    constructor(url: String, host: JsBridge, requestId: Int) : this(0, host, url, requestId)

    override fun run() {
        when (mode) {
            0 -> {
                val url = target
                var status = -1
                var body = ""
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 12000
                    conn.readTimeout = 20000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "RadiosDelMundo/2.0 (Android)")
                    conn.setRequestProperty("Accept", "application/json, application/rss+xml, application/xml, text/xml, */*")
                    val code = conn.responseCode
                    if (code in 200..299) {
                        val all = conn.inputStream.use { it.readBytes() }
                        // Bodies over 6,000,000 bytes are cut to that length, so the page receives
                        // at most that prefix.
                        val capped = if (all.size > 6000000) all.copyOf(6000000) else all
                        body = String(capped, Charsets.UTF_8)
                    } else {
                        conn.errorStream?.close()
                    }
                    // Status stays -1 when an exception occurs before this point, which lets the
                    // page tell a network failure from an HTTP error code; non-2xx codes arrive
                    // with an empty body.
                    status = code
                } catch (t: Throwable) {
                } finally {
                    conn?.disconnect()
                }
                // quote yields a double-quoted, escaped literal, so a 404 for request 7 becomes
                // window.NT&&NT.http(7,404,"").
                val bodyJson = JSONObject.quote(body)
                val js = "window.NT&&NT.http(" + requestId + "," + status + "," + bodyJson + ")"
                host.activity.evaluate(js)
            }

            else -> {
                val activity = host.activity
                activity.getSharedPreferences("eq", Context.MODE_PRIVATE).edit()
                    .putString("p", target)
                    .putInt("b", requestId)
                    .apply()
                // With no player, the session passed on is -1.
                val session = PlaybackController.player?.audioSessionId ?: -1
                AudioEffects.apply(activity, session)
            }
        }
    }
}
