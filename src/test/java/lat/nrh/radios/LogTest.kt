/*
 * Robolectric tests of RemoteLogger: its log file, its upload queue and the upload rules, plus the
 * crash handler and what App notes at start, on memory pressure and on network changes. Before
 * each test, up() empties the shared pendingLogs under its lock and turns uploading on. After each
 * test, down() stops any local servers the test started. Uploads are checked against a
 * LogCollector or a bare server that answers with a fixed status. Tests that upload in the
 * background poll with Host.until.
 */
package lat.nrh.radios

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.net.ConnectivityManager
import app.audio.CrashReporter
import app.audio.NetworkMonitor
import app.audio.RemoteLogger
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowNetwork
import stubs.LogCollector

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LogTest {
    private val app get() = Host.app as App

    @Before fun up() {
        Host.reset()
        // The queue is shared, so it is emptied under its own lock, the same way queued() reads
        // it.
        synchronized(RemoteLogger.pendingLogs) { RemoteLogger.pendingLogs.clear() }
        RemoteLogger.uploadEnabled = true
    }
    @After fun down() = Host.stopServers()

    /** Runs App.onCreate again as a new process would. */
    private fun restartApp() {
        // Logging is turned off and the queue emptied first, so whatever is queued afterwards
        // comes from what onCreate loads.
        RemoteLogger.enabled = false
        synchronized(RemoteLogger.pendingLogs) { RemoteLogger.pendingLogs.clear() }
        app.onCreate()
    }

    /**
     * Port 0 lets the collector take any free port. Host closes it after the test.
     */
    private fun collector() = Host.closeLater(LogCollector(0, File(app.filesDir, "colector.jsonl").toPath()))

    private fun queued() = synchronized(RemoteLogger.pendingLogs) { RemoteLogger.pendingLogs.map { it.getString("msg") } }

    @Test fun appStartReloadsTheQueueAndLogsThePreviousExitOnce() {
        // 502 lines separated by blank lines. After the restart only m3 to m502 remain, so the
        // newest 500 are kept and the blank lines yield no entries.
        File(app.filesDir, "pendiente.jsonl").writeText((1..502).joinToString("\n\n") { JSONObject().put("msg", "m$it").toString() })
        // "enviar" = false should leave uploading off after the start, and a non-empty "crash"
        // mark should produce the crash line.
        app.getSharedPreferences("chismoso", 0).edit().putBoolean("enviar", false).putString("crash", "16/12 10:00").commit()
        val am = app.getSystemService(ActivityManager::class.java)
        // Importance 125 is IMPORTANCE_FOREGROUND_SERVICE, shown as playing in the background. The
        // PSS of 153600 kB is 150 MB.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
            .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setImportance(125).setTimestamp(5000).setPss(153600).build())
        restartApp()
        assertEquals((3..502).map { "m$it" }, queued())
        assertFalse(RemoteLogger.uploadEnabled)
        val log = Host.log()
        assertTrue(log.contains("──────── NATradio 3.1 · Android 15 (API 35)"))
        assertTrue(log.contains("I [app] inicio de sesión"))
        assertTrue(log.contains("W [salida] la sesión anterior terminó con un CRASH de la app"))
        assertTrue(log.contains("W [salida] Android la cerró por FALTA DE MEMORIA · sonando en segundo plano · RAM 150 MB"))
        Host.reset()
        restartApp()
        // A second start logs no [salida] lines, so each previous exit is reported only once.
        assertFalse(Host.log().contains("[salida]"))
    }

    @Test fun pageLinesAreLoggedCutAndReadBack() {
        val bridge = Host.bridge(Host.screen())
        bridge.chisme("Info", "un-evento-de-nombre-largo", "{\"a\":1}", "contexto")
        assertTrue(Host.logged(" I [un-evento-de-nombre-] {\"a\":1} · contexto\n"))
        RemoteLogger.log("I", "largo", "detalle fuera", "x".repeat(160))
        assertTrue(Host.logged(" I [largo] detalle fuera\n"))
        // The 160-character detail is not written into the file line, but the queue keeps it whole
        // under "det".
        assertEquals("x".repeat(160), RemoteLogger.pendingLogs.last().getString("det"))
        repeat(300) { RemoteLogger.writeLog("I", "t", "línea $it") }
        val lines = bridge.registro().lines()
        // registro() returns only the last 220 lines of the log.
        assertEquals(220, lines.size)
        assertTrue(lines.last().endsWith("línea 299"))
    }

    @Test fun uploadSwitchClearsTheQueueWhenOff() {
        val bridge = Host.bridge(Host.screen())
        RemoteLogger.log("I", "t", "en cola", "")
        bridge.chismeEnviar(false)
        // Switching uploads off drops what is already queued and logs the change. Later lines are
        // not queued at all.
        assertTrue(queued().isEmpty())
        assertFalse(bridge.chismeEstado())
        assertTrue(Host.logged("envío de informes DESACTIVADO"))
        RemoteLogger.log("I", "t", "no se encola", "")
        assertTrue(queued().isEmpty())
        bridge.chismeEnviar(true)
        // Switching back on is reported by chismeEstado() and saved as "enviar" in the "chismoso"
        // preferences.
        assertTrue(bridge.chismeEstado() && app.getSharedPreferences("chismoso", 0).getBoolean("enviar", false))
    }

    @Test fun uploadNowPostsTheQueueToTheCollector() {
        val c = collector()
        RemoteLogger.logEndpoint = c.url()
        val bridge = Host.bridge(Host.screen())
        RemoteLogger.pendingLogs.clear()
        RemoteLogger.log("I", "t", "uno", "")
        RemoteLogger.log("W", "t", "dos", "d")
        bridge.chismeAhora()
        // chismeAhora() uploads at once. The test waits up to 5 s for both items to arrive and the
        // queue to empty, and the items keep their order.
        assertTrue(Host.until(5000) { c.items().size == 2 && queued().isEmpty() })
        assertEquals("dos", JSONObject(c.items()[1]).getString("msg"))
    }

    @Test fun anErrorLineIsUploadedThreeSecondsLater() {
        val c = collector()
        RemoteLogger.logEndpoint = c.url()
        RemoteLogger.log("E", "t", "falla", "")
        Thread.sleep(1500)
        // Nothing has arrived 1.5 s after an error line, but it arrives within the following 5 s.
        assertTrue(c.items().isEmpty())
        assertTrue(Host.until(5000) { c.items().size == 1 })
    }

    @Test fun aBatchIsDroppedOn2xxAnd400AndKeptOtherwise() {
        for (status in listOf(204, 400)) {
            // The server logs "nuevo" while it handles the request. Only that line is left after
            // the flush, so the sent batch is dropped on 204 and on 400, and lines added during
            // the upload stay queued.
            RemoteLogger.logEndpoint = Host.serve(status) { RemoteLogger.log("I", "t", "nuevo", "") }
            RemoteLogger.log("I", "t", "enviado", "")
            RemoteLogger.flushPending()
            assertEquals(listOf("nuevo"), queued())
            RemoteLogger.pendingLogs.clear()
        }
        RemoteLogger.log("I", "t", "guardado", "")
        RemoteLogger.logEndpoint = Host.serve(500)
        RemoteLogger.flushPending()
        // Nothing listens on port 9 here, so this flush fails to connect. After both the 500
        // answer and this failure the line is still queued.
        RemoteLogger.logEndpoint = "http://127.0.0.1:9/api/radios_log.php"
        RemoteLogger.flushPending()
        assertEquals(listOf("guardado"), queued())
    }

    @Test fun theQueueKeepsTheNewest500AndTheFileIsCut() {
        repeat(510) { RemoteLogger.log("I", "t", "m$it", "") }
        // 510 lines leave m10 to m509, the newest 500.
        assertEquals((10..509).map { "m$it" }, queued())
        val f = RemoteLogger.logFile!!
        f.writeText("a".repeat(100_001) + "b".repeat(200_000))
        RemoteLogger.writeLog("I", "t", "fin")
        val text = f.readText()
        // After the next write the file no longer holds the 100,001 a's, only the 200,000 b's
        // followed by the new line.
        assertTrue(text.startsWith("b".repeat(200_000)) && text.endsWith(" I [t] fin\n"))
    }

    @Test fun aCrashIsLoggedQueuedMarkedAndHandedOn() {
        var handedOn: Throwable? = null
        val boom = IllegalStateException("boom")
        // The lambda stands for the handler that ran before. It must receive the very same
        // throwable.
        CrashReporter { _, e -> handedOn = e }.uncaughtException(Thread.currentThread(), boom)
        assertSame(boom, handedOn)
        assertTrue(Host.logged("E [crash] La app se cerró inesperadamente en el hilo '${Thread.currentThread().name}': java.lang.IllegalStateException: boom"))
        assertEquals("CRASH IllegalStateException: boom", RemoteLogger.pendingLogs.last().getString("msg"))
        assertTrue(RemoteLogger.queueFile!!.readText().contains("CRASH IllegalStateException"))
        // The crash time is stored as "crash", which the next start reports.
        assertTrue(app.getSharedPreferences("chismoso", 0).getString("crash", "")!!.isNotEmpty())
    }

    @Test fun memoryAndNetworkNotes() {
        app.onLowMemory()
        // Of the three trim levels, only 15 (TRIM_MEMORY_RUNNING_CRITICAL) yields a line. 20 and 5
        // log nothing.
        app.onTrimMemory(20)
        app.onTrimMemory(5)
        app.onTrimMemory(15)
        val monitor = NetworkMonitor(app.getSystemService(ConnectivityManager::class.java))
        monitor.onLost(ShadowNetwork.newInstance(1))
        monitor.onAvailable(ShadowNetwork.newInstance(1))
        // The second onAvailable adds no second "conectado" line.
        monitor.onAvailable(ShadowNetwork.newInstance(1))
        // The first two space-separated fields of each line are dropped, leaving the level, the
        // tag and the text.
        val lines = Host.log().lines().filter { it.isNotEmpty() }.map { it.substringAfter(" ").substringAfter(" ") }
        assertEquals(listOf(
            "W [memoria] poca memoria en el teléfono (onLowMemory)",
            "W [memoria] el sistema pide liberar memoria: RUNNING_CRITICAL",
            "W [red] se perdió la conexión a internet",
            "I [red] conectado: wifi"), lines)
    }
}
