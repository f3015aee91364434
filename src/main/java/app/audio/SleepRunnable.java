package app.audio;

import androidx.media3.exoplayer.ExoPlayer;

public final class SleepRunnable implements Runnable {
    public final int minutes;

    public SleepRunnable(int minutes) {
        this.minutes = minutes;
    }

    /**
     * Goes through startSleepTimer, so zero or negative minutes cancel the timer.
     */
    @Override
    public final void run() {
        ExoPlayer exoPlayer = PlaybackController.player;
        PlaybackController.startSleepTimer(this.minutes);
    }
}
