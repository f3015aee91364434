/*
 * Schedules alarm clock entries stored as a JSON array in shared preferences, and handles snoozing
 * the alarm that is ringing. rescheduleAlarms reads the stored list and cancels each alarm's
 * pending broadcast, then re-arms the active ones at the next matching minute within eight days.
 * snoozeAlarm re-arms the current alarm ten minutes ahead under a different request code, then
 * tears down playback. Both build their broadcasts through alarmIntent, so an alarm's id plus an
 * offset identifies its PendingIntent. activeAlarm is the shared state: snoozeAlarm does nothing
 * unless it is set, and it clears the field after re-arming.
 */
package app.audio

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import lat.nrh.radios.AlarmReceiver
import lat.nrh.radios.MainActivity
import lat.nrh.radios.RadioService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

object AlarmScheduler {
    /**
     * Holds the alarm that is currently ringing; it is volatile so a write on one thread is seen
     * by reads on others.
     */
    @Volatile @JvmField var activeAlarm: JSONObject? = null

    @JvmField val featureMeans = doubleArrayOf(
        +0.15230520069599152, +0.07808231562376022, +0.37990075349807740,
        +0.07838002592325210, +0.38912439346313477, +0.37562954425811770,
        +0.56404882669448850, +0.29023346304893494, +0.46954283118247986,
        +0.45055603981018066, +0.19492045044898987, +0.05847252160310745,
        +0.38106793165206910)

    @JvmField val featureScales = doubleArrayOf(
        +0.15220665931701660, +0.04824597388505936, +0.16939753293991090,
        +0.02024683542549610, +0.09559661149978638, +0.20441730320453644,
        +0.2022877037525177, +0.26280295848846436, +0.11549814045429230,
        +0.22036318480968475, +0.11680435389280319, +0.039303626865148544,
        +0.20291002094745636)

    @JvmField val featureWeights = doubleArrayOf(
        +0.43803220867301357, +0.94037882815324040, -0.05365334581043213,
        +0.75630058763495960, -0.43717616330763240, +0.30492205056187370,
        -0.49657231510781230, +0.56530104060520820, +0.30190500768726300,
        +0.74046498796275220, -0.61646586265326790, -0.20607270881913153,
        +0.98172472436310000)

    /**
     * Collects the "id" of every entry, so duplicate ids collapse into one element. An entry that
     * is not an object or has no "id" throws JSONException.
     */
    fun parseAlarmIds(array: JSONArray): Set<Int> =
        (0 until array.length()).map { array.getJSONObject(it).getInt("id") }.toSet()

    /**
     * Any failure, such as malformed JSON under key "l", yields an empty array instead of
     * throwing, so callers schedule nothing.
     */
    fun loadAlarms(context: Context): JSONArray =
        try {
            JSONArray(context.getSharedPreferences("alarmas", Context.MODE_PRIVATE).getString("l", "[]"))
        } catch (e: Throwable) {
            JSONArray()
        }

    /**
     * The request code is id + requestOffset, so offset 0 (regular schedule) and 1_000_000
     * (snooze) give separate PendingIntents for the same alarm. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing one with the same code. When alarm is null, no "al" extra is added.
     */
    fun alarmIntent(context: Context, id: Int, requestOffset: Int, alarm: String?): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).setAction("lat.nrh.radios.ALARMA").putExtra("id", id)
        if (alarm != null) {
            intent.putExtra("al", alarm)
        }
        return PendingIntent.getBroadcast(
            context, id + requestOffset, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Re-arms the ringing alarm 10 minutes later, then stops playback.
    fun snoozeAlarm(context: Context) {
        // With no ringing alarm there is nothing to snooze, so the call returns before scheduling
        // or stopping anything.
        val alarm = activeAlarm ?: return
        RemoteLogger.log("I", "alarma", "alarma pospuesta 10 min", "")
        // 600_000 ms is 10 minutes from now.
        val at = System.currentTimeMillis() + 600_000L
        // The offset keeps the snooze apart from the regular alarm: id 5 gives request code
        // 1_000_005, so rescheduleAlarms cancelling code 5 leaves a pending snooze in place. The
        // full alarm JSON travels in the "al" extra.
        val operation = alarmIntent(context, alarm.getInt("id"), 1_000_000, alarm.toString())
        try {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setAlarmClock(
                AlarmManager.AlarmClockInfo(
                    at,
                    PendingIntent.getActivity(
                        context, 0,
                        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)),
                operation)
        } catch (e: SecurityException) {
            // Without the exact-alarm permission the snooze is re-armed as an inexact alarm.
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, at, operation)
        }
        // Teardown runs after the snooze is armed, whichever branch armed it.
        RemoteLogger.log("I", "alarma", "alarma detenida", "")
        activeAlarm = null
        context.stopService(Intent(context, RadioService::class.java))
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(777)
        // Tells the web page that the alarm ended, but only when an activity is current and the
        // page defines NT.alarmaFin.
        MainActivity.current?.evaluate("window.NT&&NT.alarmaFin&&NT.alarmaFin()")
    }

    /**
     * The regular broadcast of each stored alarm is cancelled first, so inactive alarms and alarms
     * with no upcoming time stay unarmed. The snooze PendingIntent is not touched.
     */
    @JvmStatic fun rescheduleAlarms(context: Context) {
        val alarms = loadAlarms(context)
        val now = System.currentTimeMillis()
        for (i in 0 until alarms.length()) {
            val alarm = alarms.getJSONObject(i)
            val intent = alarmIntent(context, alarm.getInt("id"), 0, null)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(intent)
            // A missing "act" key counts as active.
            if (!alarm.optBoolean("act", true)) continue
            val hour = alarm.getInt("h")
            val minute = alarm.getInt("m")
            // Bit mask of weekdays, where 0 means every day.
            val days = alarm.optInt("d", 0)
            val cal = Calendar.getInstance()
            var next = -1L
            // Offsets 0..7 cover today and the next seven days. A weekly alarm whose only day is
            // today, with its time already passed, therefore still finds the same weekday one week
            // later.
            for (offset in 0 until 8) {
                cal.timeInMillis = now
                cal.add(Calendar.DAY_OF_YEAR, offset)
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                // 0 = Monday ... 6 = Sunday, matching the bits of the day mask
                val weekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
                // The candidate must lie strictly in the future. Example: now is Wednesday 08:00,
                // alarm 07:30 with d = 1 (Monday only). Offset 0 has already passed, offsets 1 to
                // 4 fail the mask, and offset 5 gives Monday 07:30 (weekday (2+5)%7 = 0).
                if (cal.timeInMillis > now && (days == 0 || ((days shr weekday) and 1) == 1)) {
                    next = cal.timeInMillis
                    break
                }
            }
            // next stays -1 when no day in the window matches, for example a mask with only bits
            // above 6 set.
            if (next > 0L) {
                // A SecurityException is swallowed here, so the alarm stays cancelled; snoozeAlarm
                // instead falls back to setAndAllowWhileIdle.
                try {
                    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setAlarmClock(
                        AlarmManager.AlarmClockInfo(
                            next,
                            PendingIntent.getActivity(
                                context, 0,
                                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)),
                        intent)
                } catch (e: SecurityException) {
                }
            }
        }
    }

}
