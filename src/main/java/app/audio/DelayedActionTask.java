/*
 * Runnable whose action number picks one short job: flushing RemoteLogger's pending logs, saving
 * that queue, pausing or toggling PlaybackController.player, or posting a volume fade. Every
 * logger job swallows any Throwable, so a failed flush does not escape run.
 */
package app.audio;

import androidx.media3.common.Player;

import java.util.ArrayList;

import app.checks.Counter;

// Tareas cortas del registro remoto y del reproductor, elegidas por número.
public final class DelayedActionTask implements Runnable {

    /** Qué tarea ejecuta. */
    public final int action;

    /**
     * Construye la tarea.
     *
     * @param action qué tarea ejecuta.
     */
    public DelayedActionTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            // Actions 0 and 1 both only flush the pending log queue.
            case 0:
                try {
                    RemoteLogger.flushPending();
                } catch (Throwable ignored) {
                }
                break;
            case 1:
                try {
                    RemoteLogger.flushPending();
                } catch (Throwable ignored) {
                }
                break;
            case 2:
                try {
                    // Action 2 does nothing when the queue is empty; otherwise it flushes only
                    // while uploadEnabled is set, and saves the queue either way under the list's
                    // lock, the same lock CrashReporter holds when it appends.
                    ArrayList list = RemoteLogger.pendingLogs;
                    if (!list.isEmpty()) {
                        if (RemoteLogger.uploadEnabled) {
                            RemoteLogger.flushPending();
                        }
                        synchronized (list) {
                            RemoteLogger.saveQueue();
                        }
                    }
                } catch (Throwable ignored) {
                }
                break;
            case 3:
                {
                    Player player = PlaybackController.player;
                    if (player != null) {
                        player.pause();
                    }
                    break;
                }
            case 4:
                {
                    Player player = PlaybackController.player;
                    if (player != null) {
                        // Toggle: a player that is playing or has play requested is paused, any
                        // other player is started.
                        if (player.isPlaying() || player.getPlayWhenReady()) player.pause();
                        else player.play();
                    }
                    break;
                }
            default:
                {
                    // Any other action number posts a VolumeFader on PlaybackController.handler
                    // and records it as pendingTask, clearing sleepTimer.
                    Counter counter = new Counter();
                    VolumeFader fader = new VolumeFader(counter, 0);
                    PlaybackController.pendingTask = fader;
                    PlaybackController.sleepTimer = null;
                    PlaybackController.handler.post(fader);
                    break;
                }
        }
    }
}
