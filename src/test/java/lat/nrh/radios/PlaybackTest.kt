/*
 * Robolectric tests of playback against a local RadioStation stub. They cover starting the
 * service, the title and ad hint, transport controls, retries on a fixed backoff, recovery after a
 * cut, the media session and notification with cleanup, and waiting while offline. Before each
 * test, up() starts a station called "radio" and marks the network as available. After each test,
 * down() destroys any service and closes the station. play() sends the page's JSON to the bridge,
 * waits for the start-service request and then runs the service through Host, so the shared player
 * exists from then on.
 */
package lat.nrh.radios

import android.os.Looper
import app.audio.JsBridge
import app.audio.NetworkMonitor
import app.audio.PlaybackController
import app.audio.PlayerState
import app.audio.RemoteLogger
import androidx.media3.common.Player
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stubs.RadioStation

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlaybackTest {
    private lateinit var station: RadioStation
    private var service: ServiceController<RadioService>? = null
    private val player get() = PlaybackController.player!!

    @Before fun up() {
        // The apostrophe in the title checks the escaping seen by the page.
        station = RadioStation(0).station("radio", "Noticias de l'aurora")
        // The network must count as available, or retries would wait for it to return.
        RemoteLogger.networkAvailable = true
        Host.reset()
    }
    @After fun down() { service?.destroy(); station.close() }

    private fun play(name: String = "radio"): JsBridge {
        val bridge = Host.bridge(Host.screen())
        bridge.play(JSONObject().put("n", "Prueba").put("u", station.url(name)).put("sub", "FM").put("f", "").toString())
        // Waits until the bridge has asked to start the service; only then can Host start it.
        assertTrue(Host.until { shadowOf(Host.app).peekNextStartedService() != null })
        service = Host.startService()
        return bridge
    }

    private fun playing(): JsBridge = play().also { assertTrue(Host.until { Host.saw("NT.ev('play')") }) }

    @Test fun playStartsTheServiceAndThePageHearsPlayAndTheTitle() {
        playing()
        assertTrue(Host.until { player.isPlaying })
        // The apostrophe reaches the page escaped as \' inside the single-quoted string.
        assertTrue(Host.until { Host.saw("NT.titulo('Noticias de l\\'aurora')") })
        // Un título que parece publicidad deja la pista de 90 s para el detector de habla.
        station.title("radio", "Publicidad: compre ya")
        // More than 60 s of hint remaining fits the 90 s hint set by an ad-like title.
        assertTrue(Host.until { PlayerState.adHintUntil > System.currentTimeMillis() + 60_000 })
    }

    @Test fun transportControlsActOnTheSharedPlayer() {
        val bridge = play()
        // Pausa mientras todavía carga: toggle no vuelve a pedir play.
        assertTrue(Host.until { PlaybackController.player?.playbackState == Player.STATE_BUFFERING })
        // Idling runs the posted toggle before the state is checked.
        bridge.toggle(); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.playWhenReady)
        bridge.toggle()
        assertTrue(Host.until { player.isPlaying })
        bridge.seek(4000)
        assertTrue(Host.until { player.currentPosition >= 4000 })
        bridge.seek(-5000)
        assertTrue(Host.until { player.currentPosition < 4000 })
        bridge.velocidad(1.5)
        assertTrue(Host.until { bridge.pos().split("|")[2] == "1.5" })
        // pos() returns four |-separated fields, and the third holds the speed.
        assertEquals(4, bridge.pos().split("|").size)
        bridge.pausa()
        assertTrue(Host.until { Host.saw("NT.ev('pause')") && !player.playWhenReady })
        bridge.detener()
        // Stopping leaves the player not playing, with its position back under 1 s.
        assertTrue(Host.until { player.currentPosition < 1000 && !player.playWhenReady })
    }

    @Test fun aMissingStationIsRetriedOnTheBackoff() {
        play("nada")
        // A 404 is logged with its HTTP status, and the page sees the buffering event while
        // retries run.
        assertTrue(Host.until { Host.logged("ERROR_CODE_IO_BAD_HTTP_STATUS (HTTP 404)") })
        assertTrue(Host.saw("NT.ev('buf')"))
        assertTrue(Host.until { Host.logged("intento 2 en 3 s") })
    }

    @Test fun aStreamCutByTheStationComesBack() {
        playing()
        // Clearing the recorded scripts makes the later play event one sent after recovery.
        RecordingWebView.scripts.clear()
        station.cut("radio")
        // A cut stream is first retried after 1 s.
        assertTrue(Host.until { Host.logged("intento 1 en 1 s") })
        station.station("radio", "De vuelta")
        assertTrue(Host.until { Host.logged("[recuperado]") })
        assertTrue(Host.until { Host.saw("NT.ev('play')") })
    }

    @Test fun theServicePublishesItsSessionAndNotificationAndCleansUp() {
        playing()
        val s = service!!.get()
        assertNotNull(s.mediaSession)
        assertTrue(Host.until { shadowOf(s).lastForegroundNotification != null })
        player.pause()
        s.onTaskRemoved(null)
        // Removing the task while paused makes the service stop itself. Destroying it then clears
        // the shared player.
        assertTrue(shadowOf(s).isStoppedBySelf)
        service!!.destroy(); service = null
        assertNull(PlaybackController.player)
    }

    private fun idleService(): RadioService {
        // The service is created directly, without the page. playWhenReady is set so that
        // interruptions lead to retries.
        service = Robolectric.buildService(RadioService::class.java).create()
        player.playWhenReady = true
        return service!!.get()
    }

    @Test fun retriesFollowTheBackoffTableThenGiveUp() {
        val s = idleService()
        val delays = (1..10).map {
            s.onAudioInterrupted("prueba")
            Regex("intento $it en (\\d+) s").findAll(Host.log()).last().groupValues[1].toInt()
        }
        // Each interruption takes the next delay from the table 1, 3, 6, 12, 20, 30, 45, 60 s, and
        // the delay stays at 60 s after that.
        assertEquals(listOf(1, 3, 6, 12, 20, 30, 45, 60, 60, 60), delays)
        s.retryCount = s.maxRetries
        // At maxRetries the service gives up. It sends the error event, resets the counter and
        // ends recovery.
        s.onAudioInterrupted("prueba")
        assertTrue(Host.saw("NT.ev('err')"))
        assertEquals(0, s.retryCount)
        assertFalse(s.recovering)
    }

    @Test fun offlineRetriesWaitAndTheNetworkReturnRetriesAtOnce() {
        Host.screen()
        val s = idleService()
        RemoteLogger.networkAvailable = false
        s.retryTask.run()
        assertTrue(Host.logged("sin internet: espero a que vuelva"))
        // Offline, the retry logs that it is waiting and stays scheduled.
        assertTrue(PlaybackController.handler.hasCallbacks(s.retryTask))
        s.recovering = true
        PlaybackController.handler.removeCallbacks(s.retryTask)
        val cm = Host.app.getSystemService(android.net.ConnectivityManager::class.java)
        // The pending retry is removed first, so when the network returns and the retry is
        // scheduled again, that shows an immediate retry, logged as such.
        NetworkMonitor(cm).onAvailable(ShadowNetwork.newInstance(7))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Host.logged("volvió internet: reintento ahora"))
        assertTrue(PlaybackController.handler.hasCallbacks(s.retryTask))
    }
}
