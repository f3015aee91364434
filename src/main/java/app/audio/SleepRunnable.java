/*
 * Runnable that starts the sleep timer for its stored minutes, or cancels it when minutes is at
 * most 0.
 */
package app.audio;

public final class SleepRunnable implements Runnable {
    public final int minutes;

    public SleepRunnable(int minutes) {
        this.minutes = minutes;
    }

    @Override
    public final void run() {
        PlaybackController.startSleepTimer(this.minutes);
    }
}
