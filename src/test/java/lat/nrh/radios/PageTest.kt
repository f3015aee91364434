/*
 * Robolectric tests of the page bridge and MainActivity. They cover HTTP fetches answered through
 * NT.http, key storage, language, country and version, opening, sharing and voice search, a logo's
 * accent colour, system bars, vibration, insets, link handling, the notification permission, back
 * presses and the alarm intent. xhdpi sets a density of 2 for the insets check. Native graphics
 * lets the logo PNG be decoded. Answers reach the page as scripts recorded by RecordingWebView,
 * and the asynchronous ones are awaited with Host.until.
 */
package lat.nrh.radios

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.speech.RecognizerIntent
import android.view.View
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class], qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageTest {
    @After fun down() = Host.stopServers()

    @Test fun getFetchesForThePageAndAFailingHostAnswersMinusOne() {
        val bridge = Host.bridge(Host.screen())
        var agent = ""
        // The server records the User-Agent the bridge sent.
        val url = Host.serve(200, "{\"ok\":\"sí\"}".toByteArray()) { agent = it.requestHeaders.getFirst("User-Agent") }
        bridge.get(7, url)
        // The body reaches the page JSON-quoted, together with request id 7 and status 200.
        assertTrue(Host.until(5000) { Host.saw("window.NT&&NT.http(7,200," + JSONObject.quote("{\"ok\":\"sí\"}") + ")") })
        assertEquals("RadiosDelMundo/2.0 (Android)", agent)
        bridge.get(8, "http://127.0.0.1:9/nada")
        // Nothing listens on port 9, so the failed request answers status -1 with an empty body.
        assertTrue(Host.until(5000) { Host.saw("window.NT&&NT.http(8,-1,\"\")") })
    }

    @Test fun storeLanguageCountryAndVersion() {
        val bridge = Host.bridge(Host.screen())
        bridge.guardar("emisoras", "[1,2]")
        assertEquals("[1,2]", bridge.leer("emisoras"))
        assertEquals("", bridge.leer("nada"))
        val before = Locale.getDefault()
        Locale.setDefault(Locale("es", "mx"))
        assertEquals("es-MX", bridge.idioma())
        // With no telephony values set, the country comes from the locale. The SIM country then
        // overrides it, and the network country overrides both. Each is uppercased.
        assertEquals("MX", bridge.pais())
        val tm = shadowOf(Host.app.getSystemService(android.telephony.TelephonyManager::class.java))
        tm.setSimCountryIso("ar")
        assertEquals("AR", bridge.pais())
        tm.setNetworkCountryIso("cl")
        assertEquals("CL", bridge.pais())
        assertEquals("3.1", bridge.version())
        // The default locale is process-wide, so it is restored for the tests that follow.
        Locale.setDefault(before)
    }

    @Test fun openAndShareStartActivities() {
        val a = Host.screen()
        Host.bridge(a).abrir("https://radio.example/")
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://radio.example/"), view.data)
        Host.bridge(a).compartir("Escucha esto")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The SEND intent travels inside the chooser's EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals("Escucha esto", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun voiceSearchSendsTheFirstResultOrNothing() {
        val a = Host.screen()
        Host.bridge(a).voz("es-MX")
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(4711, started.requestCode)
        assertEquals("es-MX", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("radio \"uno\"", "otra")))
        // Only the first result is sent, with its quotes escaped for JavaScript.
        assertTrue(Host.saw("window.NT&&NT.voz(\"radio \\\"uno\\\"\")"))
        a.onActivityResult(4711, Activity.RESULT_CANCELED, null)
        // A cancelled recognition sends an empty string.
        assertTrue(Host.saw("window.NT&&NT.voz(\"\")"))
        // With checkActivities(true), starting an intent that nothing resolves fails. voz then
        // answers through a different path, with '' in single quotes.
        shadowOf(Host.app).checkActivities(true)
        Host.bridge(a).voz("es")
        assertTrue(Host.until(1000) { Host.saw("window.NT&&NT.voz('')") })
    }

    private fun png(rgb: Int): ByteArray {
        // A solid 32×32 image of one colour.
        val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 32) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Test fun accentColourOfALogo() {
        val bridge = Host.bridge(Host.screen())
        val red = Host.serve(200, png(0xFF0000))
        bridge.color(red)
        assertTrue(Host.until(5000) { Host.saw("window.NT&&NT.col('$red','#F20000')") })
        val white = Host.serve(200, png(0xFFFFFF))
        bridge.color(white)
        // The condition is never true, so this just waits 1.5 s. After that, no colour may have
        // been sent for the white logo.
        Host.until(1500) { false }
        assertFalse(RecordingWebView.scripts.any { "NT.col('$white'" in it })
    }

    @Test fun barsAndVibration() {
        val a = Host.screen()
        Host.bridge(a).barras(true)
        // Hiding the bars sets low profile plus fullscreen; showing them clears every flag.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_FULLSCREEN, a.window.decorView.systemUiVisibility)
        Host.bridge(a).barras(false)
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, a.window.decorView.systemUiVisibility)
        Host.bridge(a).vibrar(120)
        assertEquals(120L, shadowOf(Host.app.getSystemService(android.os.Vibrator::class.java)).milliseconds)
    }

    @Test fun mainScreenInsetsLinksAndPermission() {
        val a = Host.screen()
        assertTrue(a.ready)
        a.web.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 96)).build())
        // At xhdpi (density 2), 63 px and 96 px become 31 px and 48 px, so the division rounds
        // down.
        assertTrue(Host.saw("setProperty('--top','31px');document.documentElement.style.setProperty('--bot','48px')"))
        val client = shadowOf(a.web).webViewClient
        // A page under the app's assets stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("file:///android_asset/web/otra.html")))
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).peekNextStartedActivity().action)
        // An external link is taken from the WebView and opened by starting an activity for its
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://radio.example/")))
        assertEquals(Uri.parse("https://radio.example/"), shadowOf(a).nextStartedActivity.data)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    /**
     * Only the URL varies; the rest describes a plain main-frame GET made with a gesture.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun backAsksThePageOnceItIsReady() {
        Host.reset()
        val early = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The page has not finished loading, so the script is not run.
        early.evaluate("NT.ev('play')")           // antes de cargar la página no se ejecuta
        assertFalse(Host.saw("NT.ev('play')"))
        early.onBackPressed()
        // Before the page is ready, back just moves the task to the back.
        assertTrue(shadowOf(early).isTaskMovedToBack)
        val a = Host.screen()
        a.onBackPressed()
        assertTrue(Host.saw("NT.atras()"))
        // The page's answer arrives JSON-quoted: "1" means the page handled back itself. "0" below
        // lets the task move to the back.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressed()
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun anAlarmIntentWakesTheScreenAndTellsThePage() {
        val alarm = Intent(Host.app, MainActivity::class.java).putExtra("alarma", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, alarm).setup()
        val a = controller.get()
        // The alarm extra turns the screen on and shows the activity over the lock screen.
        assertTrue(shadowOf(a).turnScreenOn && shadowOf(a).showWhenLocked)
        shadowOf(a.web).webViewClient.onPageFinished(a.web, shadowOf(a.web).lastLoadedUrl)
        // Once the page has finished loading, an alarm intent sent to the running activity calls
        // NT.alarmaSuena().
        controller.newIntent(alarm)
        assertTrue(Host.saw("NT.alarmaSuena()"))
    }
}
