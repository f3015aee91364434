package lat.nrh.radios

import app.audio.JsBridge
import app.audio.RemoteLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun appLogsItsSessionAndMainActivityLoadsThePageWithTheBridge() {
        assertTrue(RemoteLogger.logFile!!.readText().contains("NATradio 3.1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.web)
        assertEquals("file:///android_asset/web/index.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Nativo") is JsBridge)
        println("MainActivity cargó ${web.lastLoadedUrl} con Nativo = ${web.getJavascriptInterface("Nativo").javaClass.name}")
    }
}
