/*
 * Lets the activity show above the lock screen and turn the screen on when it is shown.
 */
package app.audio;

import lat.nrh.radios.MainActivity;

public abstract class ScreenWakeHelper {
    public static void showWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
