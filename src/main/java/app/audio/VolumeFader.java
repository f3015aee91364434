/*
 * Runnable that changes the shared player's volume by one step each second, using a shared
 * Counter. Mode 0 fades out over 20 steps. It then pauses, restores full volume, clears
 * PlaybackController.pendingTask and tells the web UI with NT.dorm(-1). Any other mode fades in
 * over 30 steps and stops reposting once it reaches full volume.
 */
package app.audio;

import androidx.media3.common.Player;

import app.checks.Counter;

public final class VolumeFader implements Runnable {
    public final int mode;
    public final Counter state;

    public VolumeFader(Counter counter, int mode) {
        this.mode = mode;
        this.state = counter;
    }

    @Override
    public final void run() {
        Counter counter = this.state;
        switch (this.mode) {
            case 0:
                counter.count++;
                Player player = PlaybackController.player;
                if (player != null) {
                    // Volume is 1 - count/20, clamped at 0: count 1 gives 0.95, count 10 gives
                    // 0.5, and count 20 gives 0.
                    float max = Math.max(0.0f, 1.0f - (((float) counter.count) / 20.0f));
                    player.setVolume(max);
                }
                // Reposts itself every second until the 20th step, so a fade starting from count 0
                // lasts about 20 s.
                if (counter.count < 20) {
                    PlaybackController.handler.postDelayed(this, 1000);
                    return;
                }
                RemoteLogger.log("I", "dormir", "se apagó por el temporizador", "");
                Player playerToPause = PlaybackController.player;
                if (playerToPause != null) {
                    playerToPause.pause();
                }
                Player playerToReset = PlaybackController.player;
                if (playerToReset != null) {
                    // Full volume is restored after the pause so that the next playback is not
                    // silent.
                    playerToReset.setVolume(1.0f);
                }
                // With pendingTask cleared, startSleepTimer has nothing left to cancel for this
                // finished fade.
                PlaybackController.pendingTask = null;
                PlaybackController.runScript("window.NT&&NT.dorm(-1)");
                return;
            default:
                counter.count++;
                Player fadeInPlayer = PlaybackController.player;
                if (fadeInPlayer != null) {
                    // Fade-in volume is count/30, capped at 1: count 3 gives 0.1, count 15 gives
                    // 0.5, and count 30 gives 1.
                    float min = Math.min(1.0f, ((float) counter.count) / 30.0f);
                    fadeInPlayer.setVolume(min);
                }
                if (counter.count < 30) {
                    PlaybackController.handler.postDelayed(this, 1000);
                    return;
                }
                return;
        }
    }
}
