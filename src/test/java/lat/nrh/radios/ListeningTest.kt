/*
 * Robolectric tests of the sleep timer, equalizer and bass boost presets, shake detection and
 * speech detection, each driven through the page bridge. up() clears shared state (Host and the
 * last test's equalizer) before each test. Most tests then create RadioService so that
 * PlaybackController.player exists. Posted work and the timers run only when the main looper is
 * idled or advanced, so each step is followed by looper.idle() or idleFor(). The results are read
 * from the player, the shared preferences, the effect objects and the scripts the recording
 * WebView received.
 */
package lat.nrh.radios

import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.audiofx.Equalizer
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import app.audio.AudioEffects
import app.audio.PlaybackController
import app.audio.PlayerState
import app.audio.ShakeDetector
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DeviceEqualizer::class, DeviceBassBoost::class])
class ListeningTest {
    /**
     * Kept so down() can destroy the service; a test that destroys it itself sets it to null so it
     * is not destroyed twice.
     */
    private var service: ServiceController<RadioService>? = null
    /**
     * Throws until a service has been created, so only use it after bridgeWithPlayer().
     */
    private val player get() = PlaybackController.player!!
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun up() {
        Host.reset()
        AudioEffects.equalizer = null           // los efectos de pruebas anteriores no sirven en esta
    }
    @After fun down() { service?.destroy() }

    /** The service with its player, as after play(). */
    private fun bridgeWithPlayer() = Host.bridge(Host.screen()).also {
        service = Robolectric.buildService(RadioService::class.java).create()
    }

    /**
     * Counts every recorded script containing the fragment, so a message sent twice counts 2.
     */
    private fun count(js: String) = RecordingWebView.scripts.count { js in it }

    @Test fun sleepTimerFadesOutPausesAndTellsThePage() {
        val bridge = bridgeWithPlayer()
        player.playWhenReady = true
        // Sends NT.dorm(1) to the page. The volumes checked below, 0.95 at 40 s and 0.75 at 44 s,
        // fit a steady drop of 0.05 per second.
        bridge.dormir(1)
        looper.idle()
        assertTrue(Host.saw("NT.dorm(1)"))
        looper.idleFor(Duration.ofSeconds(40))
        assertEquals(0.95f, player.volume, 1e-4f)
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(0.75f, player.volume, 1e-4f)
        // At 59 s in all, playback is paused, the volume is back at 1 and the page gets
        // NT.dorm(-1).
        looper.idleFor(Duration.ofSeconds(15))
        assertFalse(player.playWhenReady)
        assertEquals(1f, player.volume)
        assertTrue(Host.saw("NT.dorm(-1)"))
    }

    @Test fun sleepTimerZeroCancelsTheFadeAndTheServiceEndCancelsTheTimer() {
        val bridge = bridgeWithPlayer()
        player.playWhenReady = true
        bridge.dormir(1)
        // 43 s is inside the fade, so the volume is already below 1.
        looper.idleFor(Duration.ofSeconds(43))
        assertTrue(player.volume < 1f)
        bridge.dormir(0)
        looper.idle()
        assertEquals(1f, player.volume)
        assertTrue(Host.saw("NT.dorm(0)"))
        // Another 30 s takes the clock well past the 59 s at which the cancelled timer would have
        // paused.
        looper.idleFor(Duration.ofSeconds(30))
        assertTrue(player.playWhenReady && player.volume == 1f)
        // A new timer is left armed so the check below shows that destroying the service clears
        // PlaybackController.sleepTimer.
        bridge.dormir(5)
        looper.idle()
        service!!.destroy(); service = null
        assertNull(PlaybackController.sleepTimer)
    }

    @Test fun equalizerPresetIsSavedAndSpreadOverTheBands() {
        val bridge = bridgeWithPlayer()
        bridge.eq("graves", 50)
        looper.idle()
        val prefs = Host.app.getSharedPreferences("eq", 0)
        // The preset name is stored under "p" and the bass amount under "b" in the "eq"
        // preferences.
        assertEquals("graves" to 50, prefs.getString("p", "") to prefs.getInt("b", 0))
        val eq: Equalizer = AudioEffects.equalizer
        val (min, max) = eq.bandLevelRange.let { it[0] to it[1] }
        val n = eq.numberOfBands.toInt()
        // The expected preset shape has five control points, and they are spread linearly over
        // however many bands the device reports. For example, with n = 4, band 1 has x = 4/3, so
        // lo = 1, hi = 2 and g = 0.5·(2/3) + 0·(1/3) ≈ 0.33. Positive gains scale by the top of
        // the level range and negative ones by its bottom, then are clamped to it.
        val gains = floatArrayOf(0.8f, 0.5f, 0f, 0f, 0f)
        for (i in 0 until n) {
            val x = if (n == 1) 0f else i * 4f / (n - 1)
            val lo = x.toInt(); val hi = minOf(lo + 1, 4)
            val g = gains[lo] * (1 - (x - lo)) + gains[hi] * (x - lo)
            assertEquals((if (g >= 0) g * max else g * -min).toInt().coerceIn(min.toInt(), max.toInt()), eq.getBandLevel(i.toShort()).toInt())
        }
        // 50 gives 500 here and 200 gives 1000 below, which fits a factor of 10 capped at 1000.
        assertEquals(500, AudioEffects.bassBoost.roundedStrength.toInt())
        bridge.eq("desconocido", 200)
        looper.idle()
        // An unknown preset name leaves the bands flat, so band 0 is at 0.
        assertEquals(0, eq.getBandLevel(0).toInt())
        assertEquals(1000, AudioEffects.bassBoost.roundedStrength.toInt())
        player.audioSessionId = 4242            // una sesión nueva rehace los efectos
        looper.idle()
        assertEquals(4242, AudioEffects.audioSessionId)
        // The identity check shows a new Equalizer object was built for the new session, rather
        // than the old one being kept.
        assertTrue(AudioEffects.equalizer !== eq)
    }

    @Test fun shakingIsHeardOnlyWhilePlayingAndTwoSpikesSendAgitaOnce() {
        val sm = shadowOf(Host.app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sm.addSensor(accelerometer)
        val bridge = bridgeWithPlayer()
        bridge.agitar(true)
        looper.idle()
        // Turning shaking on while nothing plays registers no sensor listener.
        assertFalse(sm.hasListener(ShakeDetector.instance))
        player.playWhenReady = true
        bridge.agitar(true)
        looper.idle()
        assertTrue(sm.hasListener(ShakeDetector.instance))
        fun shake(g: Float, ms: Long) {
            // The fake clock advances before each reading, so the detector sees the readings
            // spaced by ms milliseconds.
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(g, 0f, 0f)).build())
        }
        shake(30f, 3000); shake(20f, 100); shake(30f, 100)   // sin volver a calma: un solo golpe
        assertEquals(0, count("NT.agita()"))
        shake(5f, 100); shake(30f, 1600)                     // fuera de la ventana: cuenta de nuevo
        assertEquals(0, count("NT.agita()"))
        shake(5f, 100); shake(30f, 300)
        // The second spike comes 400 ms after the calm reading that followed the first one, which
        // is inside the window, so exactly one NT.agita() is sent.
        assertEquals(1, count("NT.agita()"))
        shake(5f, 100); shake(30f, 300); shake(5f, 100); shake(30f, 300)   // en la pausa de 2,5 s
        assertEquals(1, count("NT.agita()"))
        bridge.agitar(false)
        looper.idle()
        // Turning it off stores "on" = false in the "agitar" preferences and removes the listener.
        assertFalse(Host.app.getSharedPreferences("agitar", 0).getBoolean("on", true))
        assertFalse(sm.hasListener(ShakeDetector.instance))
    }

    /** [seconds] of 44.1 kHz stereo PCM through the shared processor, as the player's sink passes it. */
    private fun feed(seconds: Int, speech: Boolean) {
        val p = PlayerState.processor
        // A media3 processor applies a new format only after flush(), so configure is followed by
        // flush on every call.
        p.configure(AudioFormat(44100, 2, C.ENCODING_PCM_16BIT))
        p.flush()
        // 4410 frames is 0.1 s at 44.1 kHz, so each second takes 10 chunks. Each frame is 2
        // channels × 2 bytes, which is 4 bytes.
        val frames = 4410
        repeat(seconds * 10) { c ->
            val buf = ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until frames) {
                // Counting from the start of this call keeps the sine phase continuous across
                // chunks.
                val t = (c * frames + i) / 44100.0
                val v = if (speech) {
                    // Four syllables per second, with every fifth one silent. Each syllable has a
                    // sin² envelope. The pitch is 110 Hz, swaying ±40 Hz at 0.7 Hz, plus a step of
                    // 0, 15, 30, 45 or 60 Hz per syllable. It is built from 12 harmonics that fall
                    // off as 1/h, with harmonics 2 to 4 raised by 1.5.
                    val syllable = (t * 4).toInt()
                    val env = if (syllable % 5 == 4) 0.0 else sin(PI * ((t * 4) % 1.0)).let { it * it }
                    val f0 = 110 + 40 * sin(2 * PI * 0.7 * t) + 15 * ((syllable * 7919) % 5)
                    env * (1..12).sumOf { h -> sin(2 * PI * f0 * h * t) / h * (if (h in 2..4) 1.5 else 1.0) } * 0.4
                } else sin(2 * PI * 440 * t)
                // The value is scaled to 12000 of the 16-bit range and written identically to the
                // left and right channels.
                val s = (v * 12000).toInt().toShort()
                buf.putShort(s).putShort(s)
            }
            // flip() sets the limit to the bytes written, so the processor reads the chunk from
            // its start.
            buf.flip()
            p.queueInput(buf)
            // The output is read after each chunk, as a sink does, so the processor can accept the
            // next input.
            p.output
        }
        // Idling the looper runs the page scripts the processor posted.
        looper.idle()
    }

    @Test fun sustainedSpeechSendsHablaOncePerRun() {
        val bridge = Host.bridge(Host.screen())
        PlayerState.reset()
        bridge.habla(true, 100, 1, false, false)
        // Limits out of range are clamped: 100 becomes 40 and 1 becomes 6.
        assertEquals(40 to 6, PlayerState.levelMax to PlayerState.levelMin)
        bridge.habla(true, 8, 6, false, false)
        feed(8, speech = true)                  // 2 s de historia y 7 predicciones: aún no
        assertEquals(7, count("NT.oido("))
        assertEquals(0, count("NT.habla("))
        feed(3, speech = true)
        assertEquals(1, count("NT.habla("))
        // After 11 s of speech one NT.habla is sent, with 1.00 as its first argument.
        assertTrue(Host.saw("window.NT&&NT.habla(1.00,"))
        feed(5, speech = false)                 // la música corta la racha
        assertEquals(0, PlayerState.speechSeconds)
        bridge.habla(true, 20, 6, false, false)
        PlayerState.adHintUntil = System.currentTimeMillis() + 90_000   // pista ICY: bastan 6, no 20
        feed(9, speech = true)
        // A count of 2 means the hinted run produced exactly one more message.
        assertEquals(2, count("NT.habla("))
        bridge.habla(false, 8, 6, false, false)
        val heard = count("NT.oido(")
        feed(2, speech = true)
        // Once speech detection is off, further audio adds no NT.oido messages.
        assertEquals(heard, count("NT.oido("))
    }
}
