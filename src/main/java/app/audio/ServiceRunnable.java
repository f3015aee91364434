/*
 * Runnable with three actions on the RadioService, chosen by kind. Kind 0 is the retry task. It
 * ends recovery if playback is no longer requested, waits in 5 s steps while the network is down,
 * and otherwise restarts the shared player. Kind 1 reports a buffering interruption to the
 * service. Any other kind is what ServiceReadyListener posts when connectivity returns, and it
 * reschedules the retry 800 ms later while recovering.
 */
package app.audio;

import android.os.Handler;

import androidx.media3.common.Player;

import app.checks.NullChecks;

import lat.nrh.radios.RadioService;

/** Tareas del servicio: reintentar la reproducción, avisar de un corte por buffering o reintentar al volver internet. */
public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final RadioService service;

    public ServiceRunnable(RadioService radioService, int kind) {
        this.kind = kind;
        this.service = radioService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RadioService service = this.service;
                NullChecks.checkNotNullParameter("this$0", service);
                Player player = PlaybackController.player;
                // With no player nothing happens, and the recovering flag is left as it is.
                if (player != null) {
                    // Playback is no longer requested, so recovery ends: the flag is cleared and
                    // nothing is restarted.
                    if (!player.getPlayWhenReady()) {
                        service.recovering = false;
                        return;
                    }
                    // While RemoteLogger.networkAvailable is false, the same retry task is reposted
                    // every 5 s.
                    if (!RemoteLogger.networkAvailable) {
                        RemoteLogger.log("I", "recupera", "sin internet: espero a que vuelva", "");
                        PlaybackController.handler.postDelayed(service.retryTask, 5000);
                        return;
                    }
                    // Stop drops the failed load first. Then seekToDefaultPosition, prepare and
                    // play open the stream again from its default position.
                    try {
                        player.stop();
                        player.seekToDefaultPosition();
                        player.prepare();
                        player.play();
                        return;
                    } catch (Throwable error) {
                        RemoteLogger.log("E", "recupera", "no pude reintentar: " + error.getMessage(), "");
                        return;
                    }
                }
                return;
            }
            case 1: {
                RadioService service = this.service;
                NullChecks.checkNotNullParameter("this$0", service);
                service.onAudioInterrupted("sin datos durante 15 s (buffering)");
                return;
            }
            default: {
                RadioService service = this.service;
                NullChecks.checkNotNullParameter("this$0", service);
                // Only acts while a recovery is in progress. Otherwise a reconnect needs no retry.
                if (service.recovering) {
                    RemoteLogger.log("I", "recupera", "volvió internet: reintento ahora", "");
                    Handler retryHandler = PlaybackController.handler;
                    ServiceRunnable retryTask = service.retryTask;
                    // Removing before posting keeps a single pending retry. A retry that was
                    // waiting up to 5 s is replaced by one 800 ms away.
                    retryHandler.removeCallbacks(retryTask);
                    retryHandler.postDelayed(retryTask, 800);
                    return;
                }
                return;
            }
        }
    }
}
