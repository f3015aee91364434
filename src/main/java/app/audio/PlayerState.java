/*
 * Holds the audio pipeline's static state: settings, counters, and the single analyzer, ad filter
 * and processor instances.
 */
package app.audio;

import app.text.AdFilter;

/** Estado compartido del pipeline de audio. */
public abstract class PlayerState {
    public static int speechSeconds     = 0;
    public static volatile boolean useShortRun = false;
    public static volatile boolean paused      = false;
    public static boolean started     = false;
    public static long adHintUntil    = 0L;
    public static long lastResetTime  = 0L;
    public static double peak         = 0.0;

    public static volatile boolean enabled    = false;
    public static volatile int levelMin   = 10;
    public static volatile int levelMax   = 15;

    // ── Instancias compartidas ──
    public static final AudioAnalyzer analyzer = new AudioAnalyzer(new BundleFactory(0));

    public static final AdFilter adFilter = new AdFilter();
    /**
     * This is the one processor that AudioSinkFactory puts into every sink it builds, so all sinks
     * feed the same analyzer.
     */
    public static final VisualizerAudioProcessor processor = new VisualizerAudioProcessor();

    // Reinicia el analizador y los contadores de estado.
    public static void reset() {
        analyzer.resampleAcc = 0;
        analyzer.resamplePos = 0;
        analyzer.resampleStep = 0;
        analyzer.sampleCount = 0;
        analyzer.ringPos = 0;
        analyzer.frameCount = 0;
        analyzer.previousSpectrum = null;
        analyzer.smoothedProb = 0;
        analyzer.hasPrediction = false;
        analyzer.sampleRate = -1;
        speechSeconds = 0;
        started = false;
        adHintUntil = 0;
        // Records when the reset happened. enabled, levelMin, levelMax and useShortRun are left
        // untouched, so settings survive a reset.
        lastResetTime = System.currentTimeMillis();
        peak = 0.0;
        paused = false;
    }
}
