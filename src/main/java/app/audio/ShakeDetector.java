package app.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

// Detecta la agitación con el acelerómetro y la avisa a la web.
public final class ShakeDetector implements SensorEventListener {

    /** |aceleración| mínima para contar como un golpe. */
    private static final double SHAKE_THRESHOLD = 28.0;

    /** |aceleración| por debajo de la cual se considera que ya volvió a calma. */
    private static final double REST_THRESHOLD = 16.0;

    /** Golpes seguidos que hacen falta. */
    private static final int SHAKES_NEEDED = 2;

    /** Si pasa más de esto entre golpes, cuenta desde cero. */
    private static final long SHAKE_WINDOW_MS = 1500;

    /** Lapso mínimo entre avisos consecutivos al JS. */
    private static final long ACTION_COOLDOWN_MS = 2500;

    /** Instancia única del detector. */
    public static final ShakeDetector instance = new ShakeDetector();

    /** true mientras el detector está registrado (evita registrar por duplicado). */
    public static boolean sensorRegistered = false;

    /** Contexto de aplicación para acceder al SensorManager. */
    public static Context appContext = null;

    /** Golpes acumulados en la ventana actual. */
    public static int shakeCount = 0;

    /** Momento (SystemClock) del último golpe registrado. */
    public static long lastShakeTime = 0;

    /** Momento (SystemClock) del último "agita" emitido al JS. */
    public static long lastAgitaTime = 0;

    /**
     * Momento (SystemClock) del último golpe contado como tal. Evita que
     * una sola sacudida, que el acelerómetro muestrea varias veces por
     * encima del umbral, cuente más veces de una.
     */
    public static long lastSpikeTime = 0;

    /** true mientras hay una sacudida en curso (por encima del umbral). */
    public static boolean spiking = false;

    /**
     * Hysteresis: a spike starts above 28, and a new one can start only after the magnitude drops
     * below 16. Values between 16 and 28 keep the current state. Spikes closer than 180 ms are
     * ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The magnitude includes gravity, so at rest it is about 9.8. That is below 16 and counts
        // as calm.
        double mag = Math.sqrt(z * z + (y * y + x * x));
        long now = SystemClock.elapsedRealtime();
        if (mag < REST_THRESHOLD) {
            spiking = false;
            return;
        }
        if (mag <= SHAKE_THRESHOLD || spiking || now - lastSpikeTime <= 180) {
            return;
        }
        spiking = true;
        lastSpikeTime = now;
        // Example: spikes at 0 ms and 1000 ms give a count of 2. Spikes at 0 ms and 1600 ms exceed
        // the 1500 ms window, so the count restarts at 1.
        if (now - lastShakeTime > SHAKE_WINDOW_MS) shakeCount = 0;
        lastShakeTime = now;
        shakeCount++;
        // When the cooldown blocks, the count keeps growing, and the next spike after the cooldown
        // emits at once.
        if (shakeCount >= SHAKES_NEEDED && now - lastAgitaTime > ACTION_COOLDOWN_MS) {
            lastAgitaTime = now;
            shakeCount = 0;
            PlaybackController.runScript("window.NT&&NT.agita&&NT.agita()");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // No usado por esta implementación.
    }
}
