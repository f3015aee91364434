package app.audio;

import androidx.media3.common.Player;

import java.util.Locale;

/** JsCallTask - Envía un valor numérico al JS de la página o ajusta la velocidad de reproducción. */
public final class JsCallTask implements Runnable {
    public final int mode;      // 0=oido, 1=habla, otro=velocidad de reproducción
    public final double value;

    public JsCallTask(int mode, double value) { this.mode = mode; this.value = value; }

    @Override
    public final void run() {
        switch (this.mode) {
            // Locale.US keeps the decimal separator a dot, so the JS number literal stays valid
            // under comma locales.
            case 0 -> PlaybackController.runScript("window.NT&&NT.oido&&NT.oido(" + String.format(Locale.US, "%.2f", value) + ")");
            // Also passes the current frame count. Unlike oido, this does not check that NT.habla
            // exists.
            case 1 -> PlaybackController.runScript("window.NT&&NT.habla(" + String.format(Locale.US, "%.2f", value) + "," + PlayerState.speechSeconds + ")");
            default -> {
                // If there is no player, the speed change is dropped.
                Player player = PlaybackController.player;
                if (player != null) player.setPlaybackSpeed((float) value);
            }
        }
    }
}
