/*
 * Robolectric tests of alarm scheduling and ringing: saving the list through the page bridge,
 * computing next times from hour and day mask, rescheduling on boot, firing, snoozing, stopping
 * and the exact-alarm permission. Each test starts from a reset Host, a UTC default zone, no
 * active alarm and exact alarms allowed, and down() closes the service and station and restores
 * the zone. Results are read back from ShadowAlarmManager, keyed by the "id" extra of each pending
 * operation.
 */
package lat.nrh.radios

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import app.audio.AlarmScheduler
import app.audio.PlaybackController
import java.time.ZonedDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONArray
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.RadioStation

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DeviceAlarmManager::class])
class AlarmTest {
    private val am get() = Host.app.getSystemService(AlarmManager::class.java)!!
    private var service: ServiceController<RadioService>? = null
    private var station: RadioStation? = null
    /**
     * The process-wide default zone is saved because up() and halfPastEight replace it and down()
     * must put it back.
     */
    private val zone = TimeZone.getDefault()

    @Before fun up() {
        Host.reset()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        AlarmScheduler.activeAlarm = null
        // Exact alarms are allowed by default so DeviceAlarmManager lets setAlarmClock through
        // unless a test turns this off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }
    @After fun down() { service?.destroy(); station?.close(); TimeZone.setDefault(zone) }

    private fun alarm(id: Int, h: Int, m: Int, d: Int = 0, act: Boolean = true) =
        JSONObject().put("id", id).put("h", h).put("m", m).put("d", d).put("act", act)

    /** Alarm times set for each alarm id. */
    private fun scheduled() = shadowOf(am).scheduledAlarms.associate {
        // associate keeps one time per id, the last one seen if an id were scheduled twice.
        shadowOf(it.operation).savedIntent.getIntExtra("id", -1) to it.triggerAtTime
    }

    /** Picks a time zone where it is 08:30 now and returns that moment there. */
    private fun halfPastEight(): ZonedDateTime {
        val utc = ZonedDateTime.now(ZoneOffset.UTC)
        // The offset is kept in -720..719 minutes. Example: at 14:00 UTC, 510 - 840 + 720 = 390,
        // floorMod gives 390, minus 720 is -330, so the zone is -05:30 and local time is 08:30.
        val minutes = Math.floorMod(8 * 60 + 30 - (utc.hour * 60 + utc.minute) + 12 * 60, 24 * 60) - 12 * 60
        val zone = ZoneOffset.ofTotalSeconds(minutes * 60)
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        return utc.withZoneSameInstant(zone)
    }

    @Test fun savingTheListSchedulesActiveAlarmsAndCancelsRemovedOnes() {
        val bridge = Host.bridge(Host.screen())
        val list = JSONArray().put(alarm(1, 6, 30)).put(alarm(2, 7, 0, act = false))
        bridge.alarmaGuardar(list.toString())
        assertEquals(list.toString(), bridge.alarmas())
        // Alarm 2 has "act" false, so only id 1 is pending.
        assertEquals(setOf(1), scheduled().keys)
        bridge.alarmaGuardar(JSONArray().put(alarm(3, 9, 0)).toString())
        // Only id 3 remains after saving a list that no longer holds id 1.
        assertEquals(setOf(3), scheduled().keys)
        bridge.alarmaGuardar("[]")
        assertTrue(scheduled().isEmpty())
    }

    @Test fun nextTimeFollowsTheHourAndTheDayMask() {
        val now = halfPastEight()
        // DayOfWeek runs 1 = Monday to 7 = Sunday, so subtracting 1 gives the same 0 = Monday bit
        // numbering as rescheduleAlarms.
        val today = now.dayOfWeek.value - 1    // bit 0 = lunes
        val list = JSONArray()
            .put(alarm(1, 9, 15))                          // más tarde hoy
            .put(alarm(2, 7, 30))                          // ya pasó: mañana
            .put(alarm(3, 7, 0, d = 1 shl (today + 2) % 7)) // pasado mañana por su día
            .put(alarm(4, 7, 0, d = 1 shl today))          // hoy ya pasó: en una semana
            .put(alarm(5, 9, 0, d = 128))      // máscara sin días válidos
            .put(alarm(6, 9, 0, act = false))
        Host.app.getSharedPreferences("alarmas", 0).edit().putString("l", list.toString()).commit()
        AlarmScheduler.rescheduleAlarms(Host.app)
        // Expected times are built in the chosen zone with seconds and nanos zeroed, as
        // rescheduleAlarms zeroes the calendar's seconds and milliseconds.
        fun at(days: Long, h: Int, m: Int) = now.plusDays(days).withHour(h).withMinute(m).withSecond(0).withNano(0).toInstant().toEpochMilli()
        // At 08:30, id 1 falls later today, id 2 has passed so mask 0 takes tomorrow, id 3's bit
        // is two days ahead, id 4's only bit is today but 07:00 has passed so it lands on offset
        // 7; id 5's bit 7 is outside 0..6 and id 6 is inactive, so neither appears.
        assertEquals(mapOf(1 to at(0, 9, 15), 2 to at(1, 7, 30), 3 to at(2, 7, 0), 4 to at(7, 7, 0)), scheduled())
    }

    @Test fun bootAndUpdateRescheduleOtherActionsDoNot() {
        Host.app.getSharedPreferences("alarmas", 0).edit().putString("l", JSONArray().put(alarm(1, 6, 0)).toString()).commit()
        // A time zone change intent leaves nothing scheduled, while boot and package replacement
        // below do schedule.
        ArranqueReceiver().onReceive(Host.app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertTrue(scheduled().isEmpty())
        ArranqueReceiver().onReceive(Host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(setOf(1), scheduled().keys)
        // The alarm is cancelled first so the package-replaced check shows the alarm being armed
        // again.
        am.cancel(shadowOf(am).scheduledAlarms[0].operation!!)
        ArranqueReceiver().onReceive(Host.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(setOf(1), scheduled().keys)
    }

    /** Fires alarm [id] as AlarmManager does and starts the service it asks for. */
    private fun fire(id: Int): RadioService {
        AlarmReceiver().onReceive(Host.app, Intent("lat.nrh.radios.ALARMA").putExtra("id", id))
        // The receiver asks for a service start with the ALARMA action, which startService then
        // builds.
        assertEquals("lat.nrh.radios.ALARMA", shadowOf(Host.app).peekNextStartedService().action)
        service = Host.startService()
        return service!!.get()
    }

    private fun stored() = JSONArray(Host.app.getSharedPreferences("alarmas", 0).getString("l", "[]"))

    @Test fun anAlarmRingsTheStationWithTheRampAndAOneShotIsSwitchedOff() {
        station = RadioStation(0).station("despertador", "Buenos días")
        val st = JSONObject().put("n", "Despertador").put("u", station!!.url("despertador"))
        val list = JSONArray().put(alarm(1, 7, 5).put("st", st)).put(alarm(2, 8, 0, d = 31).put("st", st))
        Host.app.getSharedPreferences("alarmas", 0).edit().putString("l", list.toString()).commit()
        Host.screen()
        val s = fire(1)
        // Alarm 1 has mask 0, and the test expects it stored with "act" false after ringing.
        assertFalse(stored().getJSONObject(0).getBoolean("act"))
        assertTrue(Host.saw("NT.alarmasCambio()"))
        val n = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).getNotification(777)
        assertEquals("⏰ 07:05", n.extras.getString("android.title"))
        assertEquals(listOf("Stop", "Snooze"), n.actions.map { it.title.toString() })
        assertEquals(1, AlarmScheduler.activeAlarm!!.getInt("id"))
        assertTrue(Host.saw("NT.alarmaSuena()"))
        // Volume starts at 0 and the next check waits until it reaches at least 2/30f.
        assertEquals(0f, PlaybackController.player!!.volume)
        assertTrue(Host.until { PlaybackController.player!!.volume >= 2 / 30f })
        assertTrue(Host.until { PlaybackController.player!!.isPlaying })
        assertEquals(1, AlarmScheduler.activeAlarm!!.getInt("id"))
        // Only the repeating alarm 2 is still pending after alarm 1 rang.
        assertEquals(setOf(2), scheduled().keys)
    }

    @Test fun aRepeatingAlarmStaysOnAndAnInlineOneIsUsedAsIs() {
        Host.app.getSharedPreferences("alarmas", 0).edit().putString("l", JSONArray().put(alarm(2, 8, 0, d = 31)).toString()).commit()
        AlarmReceiver().onReceive(Host.app, Intent("lat.nrh.radios.ALARMA").putExtra("id", 2))
        // With mask 31 the alarm stays active and is rescheduled.
        assertTrue(stored().getJSONObject(0).getBoolean("act"))
        assertEquals(setOf(2), scheduled().keys)
        shadowOf(Host.app).clearStartedServices()
        // An alarm passed whole in "al" is forwarded unchanged to the service start, as its id 9
        // shows.
        AlarmReceiver().onReceive(Host.app, Intent("lat.nrh.radios.ALARMA").putExtra("al", alarm(9, 6, 0).toString()))
        assertEquals(9, JSONObject(shadowOf(Host.app).nextStartedService.getStringExtra("al")!!).getInt("id"))
    }

    @Test fun stopAndSnoozeEndTheRinging() {
        val bridge = Host.bridge(Host.screen())
        assertEquals("", bridge.alarmaSonando())
        val ringing = alarm(4, 6, 0).put("rampa", false)
        AlarmScheduler.activeAlarm = ringing
        assertEquals(ringing.toString(), bridge.alarmaSonando())
        bridge.alarmaDetener()
        assertNull(AlarmScheduler.activeAlarm)
        assertEquals(RadioService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        assertTrue(Host.saw("NT.alarmaFin()"))
        AlarmScheduler.activeAlarm = ringing
        val before = System.currentTimeMillis()
        AlarmReceiver().onReceive(Host.app, Intent("lat.nrh.radios.ALARMA_POSPONER"))
        val snooze = shadowOf(am).scheduledAlarms.single()
        // The code is id 4 plus the 1,000,000 offset snoozeAlarm passes, so it differs from the id
        // + 0 code rescheduleAlarms uses for the regular alarm.
        assertEquals(1_000_004, shadowOf(snooze.operation).requestCode)
        // The 1,000 ms slack covers time elapsed between taking before and the snooze call.
        assertTrue(snooze.triggerAtTime - before in 600_000L..601_000L)
        assertEquals(ringing.toString(), shadowOf(snooze.operation).savedIntent.getStringExtra("al"))
        assertNull(AlarmScheduler.activeAlarm)
        AlarmScheduler.activeAlarm = ringing
        AlarmReceiver().onReceive(Host.app, Intent("lat.nrh.radios.ALARMA_DETENER"))
        assertNull(AlarmScheduler.activeAlarm)
    }

    @Test fun snoozeWithoutExactAlarmPermissionStillRearms() {
        // With this off DeviceAlarmManager throws, and the snooze must come from the
        // setAndAllowWhileIdle branch.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.activeAlarm = alarm(4, 6, 0)
        val before = System.currentTimeMillis()
        AlarmScheduler.snoozeAlarm(Host.app)
        assertTrue(scheduled().getValue(4) - before in 600_000L..601_000L)
        assertNull(AlarmScheduler.activeAlarm)
    }

    @Test fun aFailingAlarmStationRingsThePhoneTone() {
        // El teléfono tiene su tono de alarma.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app, Settings.System.DEFAULT_ALARM_ALERT_URI), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The inline alarm points at the "nada" URL of this station, and the test expects the
        // service to log the station failure and play the phone's alarm tone instead.
        station = RadioStation(0)
        val inline = alarm(5, 6, 0).put("st", JSONObject().put("n", "Muda").put("u", station!!.url("nada")))
        AlarmReceiver().onReceive(Host.app, Intent("lat.nrh.radios.ALARMA").putExtra("al", inline.toString()))
        service = Host.startService()
        assertTrue(Host.until { service!!.get().alarmRingtone != null })
        assertTrue(Host.logged("la emisora falló: suena el tono de alarma del teléfono"))
    }

    @Test fun exactAlarmPermission() {
        val bridge = Host.bridge(Host.screen())
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // alarmaPermiso follows the shadow's exact-alarm flag, both false here and true below.
        assertFalse(bridge.alarmaPermiso())
        bridge.alarmaPermisoPedir()
        val asked = shadowOf(Host.app).nextStartedActivity
        // The request opens the exact-alarm settings screen for this package.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, asked.action)
        assertEquals("package:lat.nrh.radios", asked.dataString)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(bridge.alarmaPermiso())
    }
}
