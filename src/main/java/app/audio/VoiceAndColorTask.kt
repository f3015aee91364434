/*
 * Runs one of two page-requested jobs, selected by the constructor used: launching the system
 * speech recognizer for a language, or downloading an image and reporting an accent color for it
 * back to the page through host.activity.evaluate. The color path shrinks the image to 16 by 16
 * and takes a saturation- and brightness-weighted average of the usable pixels. It then clamps
 * that average into a vivid, mid-to-bright range. Failures in the color path are swallowed, so the
 * page simply gets no callback.
 */
package app.audio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import lat.nrh.radios.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlin.math.min

/**
 * Runnable with two modes:
 *   - mode 0: starts speech recognition in the language given by `value`
 *   - mode 1: loads the image at the URL given by `value` and reports an
 *             accent color derived from it to the page
 */
class VoiceAndColorTask private constructor(private val mode: Int, private val value: String, private val host: JsBridge) : Runnable {

    constructor(host: JsBridge, lang: String) : this(0, lang, host)

    constructor(url: String, host: JsBridge) : this(1, url, host)

    override fun run() {
        when (mode) {
            0 -> {
                val activity = host.activity
                try {
                    // The recognizer's result returns to the activity under request code
                    // MainActivity.REQ_VOZ, not to this task.
                    activity.startActivityForResult(
                        Intent("android.speech.action.RECOGNIZE_SPEECH")
                            .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                            .putExtra("android.speech.extra.LANGUAGE", value),
                        MainActivity.REQ_VOZ
                    )
                } catch (t: Throwable) {
                    // If the intent cannot be started, the page is still called back, with an
                    // empty transcript.
                    activity.evaluate("window.NT&&NT.voz('')")
                }
            }

            else -> {
                val url = value
                var bm: Bitmap?
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 6000
                    conn.readTimeout = 6000
                    conn.setRequestProperty("User-Agent", "RadiosDelMundo/2.0")
                    bm = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } catch (t: Throwable) {
                    // A failed download reports nothing; a stream that decodes to null also skips
                    // the callback below.
                    return
                }
                try {
                    if (bm != null) {
                        // Scaling to 16 by 16 bounds the work at 256 samples, whatever the source
                        // size.
                        val small = Bitmap.createScaledBitmap(bm, 16, 16, true)
                        var sr = 0.0
                        var sg = 0.0
                        var sb = 0.0
                        var w = 0.0
                        var x = 0
                        while (x < 16) {
                            var y = 0
                            while (y < 16) {
                                val px = small.getPixel(x, y)
                                // Mostly transparent pixels, with alpha below 100, are ignored.
                                if (Color.alpha(px) >= 100) {
                                    val hsv = FloatArray(3)
                                    Color.colorToHSV(px, hsv)
                                    val v = hsv[2]
                                    val s = hsv[1]
                                    // skip very dark pixels and pale, bright ones
                                    val keep = !(v < 0.15f) && !(s < 0.12f && v > 0.85f)
                                    if (keep) {
                                        // Saturation is squared so vivid pixels dominate: a pixel
                                        // with s=1 and v=1 weighs 1.4 times 1.05, about 1.47,
                                        // while a grey pixel with s=0 and v=0.5 weighs 0.9 times
                                        // 0.05, which is 0.045.
                                        val wt = (v + 0.4) * (s * s + 0.05)
                                        sr += Color.red(px) * wt
                                        sg += Color.green(px) * wt
                                        sb += Color.blue(px) * wt
                                        w += wt
                                    }
                                }
                                y++
                            }
                            x++
                        }
                        // w stays zero when every pixel was rejected, and then no color is
                        // reported.
                        if (w > 0.0) {
                            val avg =
                                Color.rgb((sr / w).toInt(), (sg / w).toInt(), (sb / w).toInt())
                            val hsv = FloatArray(3)
                            Color.colorToHSV(avg, hsv)
                            // Forces at least 0.55 saturation and a brightness between 0.62 and
                            // 0.95, so a muddy average with saturation 0.2 and value 0.4 becomes
                            // 0.55 and 0.62.
                            hsv[1] = max(hsv[1], 0.55f)
                            hsv[2] = min(max(hsv[2], 0.62f), 0.95f)
                            // Masking drops the alpha byte so the format yields exactly six hex
                            // digits, #RRGGBB.
                            val rgb = Color.HSVToColor(hsv) and 0x00FFFFFF
                            val hex = String.format("#%06X", rgb)
                            // The URL is echoed back to identify the image, with single quotes
                            // encoded as %27 so they cannot end the single-quoted JavaScript
                            // string.
                            host.activity.evaluate(
                                "window.NT&&NT.col('" + value.replace("'", "%27") + "','" + hex + "')"
                            )
                        }
                    }
                } catch (t: Throwable) {
                }
            }
        }
    }
}
