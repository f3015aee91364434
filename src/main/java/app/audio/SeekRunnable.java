/*
 * Runnable that seeks the shared player to a stored position clamped at zero, so -500 seeks to 0.
 * It does nothing when no player exists.
 */
package app.audio;

import androidx.media3.common.Player;

public final class SeekRunnable implements Runnable {
    public final long positionMs;

    public SeekRunnable(long positionMs) {
        this.positionMs = positionMs;
    }

    @Override
    public final void run() {
        long positionMs = this.positionMs;
        Player player = PlaybackController.player;
        if (player != null) {
            player.seekTo(Math.max(0L, positionMs));
        }
    }
}
