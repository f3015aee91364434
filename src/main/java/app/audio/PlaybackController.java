package app.audio;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.checks.NullChecks;

import lat.nrh.radios.MainActivity;

/** Estado compartido del reproductor y del temporizador para dormir. */
public abstract class PlaybackController {
    /**
     * volatile so reads from other threads see the latest player.
     */
    public static volatile ExoPlayer player;
    public static DelayedActionTask sleepTimer;
    public static Runnable pendingTask;

    /**
     * Bound to the main looper, so every posted task runs on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** Programa el temporizador para dormir de n minutos; con n <= 0 lo cancela. */
    public static void startSleepTimer(int n) {
        // Cancels the old timer and any fade first, so only one sleep sequence is ever active.
        DelayedActionTask timer = sleepTimer;
        if (timer != null) handler.removeCallbacks(timer);
        sleepTimer = null;
        Runnable pending = pendingTask;
        if (pending != null) handler.removeCallbacks(pending);
        pendingTask = null;
        Player current = player;
        // A fade may have lowered the volume, so it is restored before anything else.
        if (current != null) current.setVolume(1f);
        if (n <= 0) {
            runScript("window.NT&&NT.dorm(0)");
            return;
        }
        RemoteLogger.log("I", "dormir", "temporizador de " + n + " min", "");
        DelayedActionTask task = new DelayedActionTask(5);
        sleepTimer = task;
        // Fires 20 s before the end. Example: 1 min gives 40,000 ms. The long multiply avoids int
        // overflow.
        handler.postDelayed(task, Math.max(0L, n * 60000L - 20000L));
        runScript("window.NT&&NT.dorm(" + n + ")");
    }

    /** Ejecuta un script en la web de la interfaz, si está abierta. */
    public static void runScript(String str) {
        NullChecks.checkNotNullParameter("code", str);
        MainActivity activity = MainActivity.current;
        if (activity != null) activity.evaluate(str);
    }
}
