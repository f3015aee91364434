package app.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Runnable that adjusts the ShakeDetector registration. Mode 0 always unregisters. Mode 1 keeps
 * the listener registered only while shaking is enabled and play is requested.
 */
public final class SensorToggleTask implements Runnable {

    /** 0: solo desregistra el detector; otro valor: lo registra o desregistra según haga falta. */
    public final int mode;

    /** Contexto de la app, para ver las preferencias y el SensorManager. */
    public final Context context;

    /** La instancia del detector cuyo registro se conmuta. */
    public final ShakeDetector shakeDetector;

    /**
     * Construye la tarea que desregistra la instancia única del detector.
     *
     * @param context contexto de la app.
     */
    public SensorToggleTask(Context context) {
        // This constructor always targets the single shared detector instance.
        this.mode = 0;
        this.context = context;
        this.shakeDetector = ShakeDetector.instance;
    }

    /**
     * Construye la tarea con las referencias necesarias para conmutar.
     *
     * @param context       contexto de la app.
     * @param shakeDetector la instancia del detector cuyo registro se
     *                      conmuta.
     */
    public SensorToggleTask(Context context, ShakeDetector shakeDetector) {
        this.mode = 1;
        this.context = context;
        this.shakeDetector = shakeDetector;
    }

    @Override
    public void run() {
        SensorManager sm = null;
        switch (mode) {
            case 0: {
                Object service = context.getSystemService(Context.SENSOR_SERVICE);
                if (service instanceof SensorManager) {
                    sm = (SensorManager) service;
                }
                if (sm != null) {
                    sm.unregisterListener(shakeDetector);
                }
                // The flag is cleared even when there is no SensorManager.
                ShakeDetector.sensorRegistered = false;
                return;
            }
            default: {
                // The preference counts as on when it was never written.
                boolean enabled = context.getSharedPreferences("agitar", Context.MODE_PRIVATE).getBoolean("on", true);
                boolean shouldListen = enabled && PlaybackController.player != null && PlaybackController.player.getPlayWhenReady();
                Object service = context.getSystemService(Context.SENSOR_SERVICE);
                if (service instanceof SensorManager) {
                    sm = (SensorManager) service;
                }
                // With no SensorManager, mode 1 leaves the flag as it was.
                if (sm == null) return;
                if (shouldListen && !ShakeDetector.sensorRegistered) {
                    Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (acc != null) {
                        // The result of registerListener is stored, so a failed registration stays
                        // false and the next run tries again. The shake counters are reset, so
                        // shakes from before the pause do not count.
                        ShakeDetector.sensorRegistered = sm.registerListener(shakeDetector, acc, SensorManager.SENSOR_DELAY_GAME);
                        ShakeDetector.shakeCount = 0;
                        ShakeDetector.spiking = false;
                    }
                } else if (!shouldListen && ShakeDetector.sensorRegistered) {
                    // Unregisters only when registered, so repeated runs with the same state do
                    // nothing.
                    sm.unregisterListener(shakeDetector);
                    ShakeDetector.sensorRegistered = false;
                }
                return;
            }
        }
    }
}
