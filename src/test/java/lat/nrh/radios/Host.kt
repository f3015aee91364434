package lat.nrh.radios

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import app.audio.JsBridge
import app.audio.RemoteLogger
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowWebView

/** WebView shadow that keeps every script the native side runs in the page. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        @JvmField val scripts = CopyOnWriteArrayList<String>()
    }
}

/** The host's part in the tests: the screen, the paused main looper and the started service. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** MainActivity started as Android starts it, with its page loaded. */
    fun screen(intent: Intent? = null): MainActivity {
        reset()
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(a.web).webViewClient.onPageFinished(a.web, shadowOf(a.web).lastLoadedUrl)
        return a
    }

    fun bridge(a: MainActivity) = shadowOf(a.web).getJavascriptInterface("Nativo") as JsBridge

    /** Runs the main looper (and the clock) in 20 ms steps until [cond] holds or [ms] pass. */
    fun until(ms: Long = 20_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun saw(js: String) = RecordingWebView.scripts.any { js in it }

    /** Forgets the scripts and the log lines of earlier tests (the app's statics outlive a test). */
    fun reset() {
        RemoteLogger.appContext = app
        RecordingWebView.scripts.clear()
        RemoteLogger.logFile?.writeText("")
    }

    private val servers = ArrayList<AutoCloseable>()

    /** A server on this machine that answers every request with [status] and [body]. */
    fun serve(status: Int, body: ByteArray = ByteArray(0), onRequest: (HttpExchange) -> Unit = {}): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.requestBody.readAllBytes()
            onRequest(ex)
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        servers += AutoCloseable { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun <T : AutoCloseable> closeLater(c: T): T = c.also { servers += it }

    fun stopServers() { servers.forEach { it.close() }; servers.clear() }

    fun log(): String = RemoteLogger.logFile!!.readText()

    fun logged(text: String) = text in log()

    /** Starts the service whose start the app asked for, as Android would. */
    fun startService(): ServiceController<RadioService> {
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1)
    }
}

private fun parameter(p: ByteBuffer) = p.duplicate().order(ByteOrder.nativeOrder()).getInt(0)

private fun shorts(vararg v: Int) = Optional.of(ByteBuffer.allocate(v.size * 2).order(ByteOrder.nativeOrder())
    .apply { v.forEach { putShort(it.toShort()) } }.rewind() as ByteBuffer)

/** The device's equalizer: four bands with a -12..+15 dB level range. */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(p: ByteBuffer): Optional<ByteBuffer> = when (parameter(p)) {
        Equalizer.PARAM_NUM_BANDS -> shorts(4)
        Equalizer.PARAM_LEVEL_RANGE -> shorts(-1200, 1500)
        else -> super.getDefaultParameter(p)
    }
}

/** The device's bass boost, with strength control. */
@Implements(BassBoost::class)
class DeviceBassBoost : ShadowAudioEffect() {
    override fun getDefaultParameter(p: ByteBuffer): Optional<ByteBuffer> = when (parameter(p)) {
        BassBoost.PARAM_STRENGTH_SUPPORTED -> Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1))
        else -> shorts(0)
    }
}

/** The device's alarm manager: without the exact-alarm permission setAlarmClock throws. */
@Implements(AlarmManager::class)
class DeviceAlarmManager : ShadowAlarmManager() {
    @Implementation
    public override fun setAlarmClock(info: AlarmManager.AlarmClockInfo, operation: PendingIntent) {
        if (!canScheduleExactAlarms()) throw SecurityException("SCHEDULE_EXACT_ALARM")
        super.setAlarmClock(info, operation)
    }
}
