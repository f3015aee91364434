/*
 * Static wrappers that each make one platform call: MediaParser.setParameter with a fixed key and
 * value, MediaParser.advance, the ActivityManager exit-reason lookup, and window and system-bar
 * settings. Callers pass the already-created object; nothing here keeps state.
 */
package app.audio;

import android.app.ActivityManager;
import android.media.MediaParser;
import android.view.Window;
import android.view.WindowInsetsController;

import java.io.IOException;
import java.util.List;

public abstract class MediaParserOptions {

    public static void ignoreTimestampOffset(MediaParser parser) {
        // Parameter keys are the public MediaParser key strings; these flag setters pass true as
        // the value.
        parser.setParameter("android.media.mediaparser.ignoreTimestampOffset", true);
    }

    public static void ignoreSpliceInfoStream(MediaParser parser) {
        parser.setParameter("android.media.mediaparser.ts.ignoreSpliceInfoStream", true);
    }

    public static void useHlsMode(MediaParser parser) {
        // Unlike the boolean flags, the TS mode key takes a string value, here "hls".
        parser.setParameter("android.media.mediaparser.ts.mode", "hls");
    }

    public static void ignoreAacStream(MediaParser parser) {
        parser.setParameter("android.media.mediaparser.ts.ignoreAacStream", true);
    }

    public static void ignoreAvcStream(MediaParser parser) {
        parser.setParameter("android.media.mediaparser.ts.ignoreAvcStream", true);
    }

    public static void enableEagerTrackTypeExposure(MediaParser parser) {
        parser.setParameter("android.media.mediaparser.eagerlyExposeTrackType", true);
    }

    public static void enableInBandCryptoInfo(MediaParser parser) {
        parser.setParameter("android.media.mediaparser.inBandCryptoInfo", true);
    }

    public static void advanceParser(MediaParser parser, MediaParser.SeekableInputReader source) throws IOException {
        // Returns nothing; an IOException from reading source goes to the caller.
        parser.advance(source);
    }

    public static List getHistoricalExitReasons(ActivityManager manager, String packageName) {
        // pid 0 asks for exits of every process of the package, and 6 caps the list at six
        // entries, most recent first.
        return manager.getHistoricalProcessExitReasons(packageName, 0, 6);
    }

    public static void setDecorFitsSystemWindows(Window window) {
        // false lets the app draw behind the system bars, so it must handle insets itself.
        window.setDecorFitsSystemWindows(false);
    }

    /** Barras de estado y de navegación claras. */
    public static final int LIGHT_SYSTEM_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

    // La máscara cubre la barra de estado y la de navegación.
    public static void setSystemBarsAppearance(WindowInsetsController controller, int appearance) {
        // Only bits within the mask change: passing LIGHT_SYSTEM_BARS makes both bars light, and
        // passing 0 makes both dark.
        controller.setSystemBarsAppearance(appearance, LIGHT_SYSTEM_BARS);
    }
}
