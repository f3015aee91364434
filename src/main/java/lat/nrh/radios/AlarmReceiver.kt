/*
 * Handles three broadcast actions for an alarm: stop, snooze and fire; any other action does
 * nothing. Stopping clears AlarmScheduler.activeAlarm, stops RadioService, cancels notification
 * 777 and calls the page's alarmaFin hook. Firing hands RadioService one alarm as JSON, taken
 * either from the intent's "al" extra or from the list saved in the "alarmas" preferences. When it
 * comes from that list, a one-time alarm is deactivated, alarms are rescheduled and the page's
 * alarmasCambio hook is called.
 */
package lat.nrh.radios

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.audio.AlarmScheduler
import app.audio.RemoteLogger
import org.json.JSONArray
import org.json.JSONObject

/** Botones de la noti + disparo de la alarma (lee el JSON del intent). */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "lat.nrh.radios.ALARMA_DETENER" -> {
                RemoteLogger.log("I", "alarma", "alarma detenida", "")
                AlarmScheduler.activeAlarm = null
                context.stopService(Intent(context, RadioService::class.java))
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(777)
                // The JavaScript checks that NT and the function exist, so a page without them
                // gets no error; with no current activity nothing runs.
                MainActivity.current?.evaluate("window.NT&&NT.alarmaFin&&NT.alarmaFin()")
            }
            "lat.nrh.radios.ALARMA_POSPONER" -> AlarmScheduler.snoozeAlarm(context)
            "lat.nrh.radios.ALARMA" -> {
                // extra inline o leer de prefs por id
                val extra = intent.getStringExtra("al")
                if (extra != null) {
                    // Parsing and re-serializing means the service gets the text as a JSON object.
                    // Malformed text throws here, and in that case the service is not started.
                    ContextCompat.startForegroundService(context,
                        Intent(context, RadioService::class.java).setAction("lat.nrh.radios.ALARMA")
                            .putExtra("al", JSONObject(extra).toString()))
                    return
                }
                // A missing "id" extra reads as 0, so it can only match a stored alarm whose id is
                // 0.
                val id = intent.getIntExtra("id", 0)
                val sp = context.getSharedPreferences("alarmas", Context.MODE_PRIVATE)
                // Missing or unreadable stored text falls back to an empty array, and the loop
                // then finds nothing.
                val arr = runCatching { JSONArray(sp.getString("l", "[]")) }.getOrDefault(JSONArray())
                for (i in 0 until arr.length()) {
                    val alarma = arr.getJSONObject(i)
                    // An entry without "act" counts as active. Every entry is read with
                    // getInt("id"), so an entry without an id throws.
                    if (alarma.getInt("id") != id || !alarma.optBoolean("act", true)) continue
                    // A missing "d" counts as 0. For example, {"id":3,"d":0} is saved back with
                    // "act":false before rescheduling, so it fires only once.
                    if (alarma.optInt("d", 0) == 0) {   // puntual: se consume
                        alarma.put("act", false)
                        sp.edit().putString("l", arr.toString()).apply()
                    }
                    AlarmScheduler.rescheduleAlarms(context)
                    ContextCompat.startForegroundService(context,
                        Intent(context, RadioService::class.java).setAction("lat.nrh.radios.ALARMA")
                            .putExtra("al", alarma.toString()))
                    MainActivity.current?.evaluate("window.NT&&NT.alarmasCambio&&NT.alarmasCambio()")
                    // Only the first active entry with a matching id fires; later duplicates are
                    // never reached.
                    return
                }
            }
        }
    }
}
