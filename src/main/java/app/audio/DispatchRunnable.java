/*
 * Runnable that picks its action by an integer kind, and only kind 0 has one. It reads the target
 * as a JsBridge, stops and empties the shared player if one exists, and then stops RadioService
 * through the bridge's activity. Any other kind returns without effect.
 */
package app.audio;

import android.content.Intent;

import androidx.media3.common.Player;

import app.checks.NullChecks;

import lat.nrh.radios.RadioService;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Detiene la reproducción y el servicio de radio.
                JsBridge jsBridge = (JsBridge) this.target;
                NullChecks.checkNotNullParameter("this$0", jsBridge);
                Player player = PlaybackController.player;
                if (player != null) {
                    player.stop();
                    // Clearing the items after stopping leaves no media item for a later prepare
                    // to load.
                    player.clearMediaItems();
                }
                jsBridge.activity.stopService(new Intent(jsBridge.activity, RadioService.class));
                return;
        }
    }
}
