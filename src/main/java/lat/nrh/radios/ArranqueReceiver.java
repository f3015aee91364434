package lat.nrh.radios;

import app.audio.AlarmScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Al arrancar el telefono o al actualizar la app, reprograma las alarmas. */
public final class ArranqueReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Only boot completion and replacement of this app reschedule alarms; any other action is
        // ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction()))
            AlarmScheduler.rescheduleAlarms(c);
    }
}
