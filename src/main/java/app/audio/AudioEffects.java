/*
 * Binds one Equalizer and an optional BassBoost to an audio session and sets them from saved
 * preferences. The effects sit in static fields shared across calls. apply rebuilds them only when
 * the session id changes or no equalizer exists; otherwise it just reapplies the levels. The
 * preset's five gains are interpolated onto however many bands the device reports.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import app.checks.NullChecks;
import android.util.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.util.LinkedHashMap;

/**
 * Applies the selected EQ preset and the bass boost to the given audio session.
 */
public abstract class AudioEffects {
    public static Equalizer equalizer;
    public static BassBoost bassBoost;
    /**
     * -1 means nothing is bound yet, so the first valid call always builds the effects.
     */
    public static int audioSessionId = -1;

    /**
     * Each preset holds five gain fractions from low to high frequency. Positive values scale the
     * maximum band level and negative ones the size of the minimum; insertion order is kept.
     */
    public static final LinkedHashMap presets;

    static {
        Pair[] entries = {
            new Pair("plano", new float[]{0f, 0f, 0f, 0f, 0f}),
            new Pair("graves", new float[]{0.8f, 0.5f, 0f, 0f, 0f}),
            new Pair("voces", new float[]{-0.3f, 0f, 0.6f, 0.5f, 0f}),
            new Pair("agudos", new float[]{0f, 0f, 0f, 0.5f, 0.8f}),
            new Pair("rock", new float[]{0.6f, 0.3f, -0.2f, 0.3f, 0.6f}),
            new Pair("pop", new float[]{-0.2f, 0.3f, 0.5f, 0.2f, -0.2f}),
            new Pair("jazz", new float[]{0.4f, 0.2f, -0.2f, 0.2f, 0.5f})
        };
        LinkedHashMap map = new LinkedHashMap<>(MapsKt.mapCapacity(entries.length));
        for (int i = 0; i < entries.length; i++) {
            Pair entry = entries[i];
            map.put(entry.first, entry.second);
        }
        presets = map;
    }

    public static void apply(Context context, int sessionId) {
        NullChecks.checkNotNullParameter("c", context);
        if (sessionId <= 0) return;
        try {
            if (sessionId != audioSessionId || equalizer == null) {
                try {
                    // The old effects are released before new ones are created. Release failures
                    // are ignored so that rebuilding still continues.
                    if (equalizer != null) equalizer.release();
                } catch (Throwable unused) {}
                try {
                    if (bassBoost != null) bassBoost.release();
                } catch (Throwable unused) {}
                Equalizer newEqualizer = new Equalizer(0, sessionId);
                newEqualizer.setEnabled(true);
                equalizer = newEqualizer;
                BassBoost newBassBoost;
                // If creating the bass boost fails, the field becomes null and only the equalizer
                // is used.
                try {
                    newBassBoost = new BassBoost(0, sessionId);
                    newBassBoost.setEnabled(true);
                } catch (Throwable unused) {
                    newBassBoost = null;
                }
                bassBoost = newBassBoost;
                audioSessionId = sessionId;
            }
            SharedPreferences prefs = context.getSharedPreferences("eq", Context.MODE_PRIVATE);
            // An unknown preset name stored under key "p" falls back to "plano".
            float[] gains = (float[]) presets.get(prefs.getString("p", "plano"));
            if (gains == null) {
                Object obj = presets.get("plano");
                NullChecks.checkNotNull(obj);
                gains = (float[]) obj;
            }
            int strength = prefs.getInt("b", 0);
            Equalizer eq = equalizer;
            if (eq == null) return;
            short bandCount = eq.getNumberOfBands();
            short[] range = eq.getBandLevelRange();
            short minLevel = range[0];
            short maxLevel = range[1];
            for (int i = 0; i < bandCount; i++) {
                // Maps band i onto preset indices 0..4. For example, with 4 bands, band 1 gives
                // 1/3*4 = 1.333, so it blends gains[1] and gains[2] with weight 0.333. A single
                // band skips the division and takes gains[0]. The last band lands on 4, so the
                // upper index is clamped.
                float normalizedBand = bandCount == 1 ? 0.0f : ((float) i / (bandCount - 1)) * (gains.length - 1);
                int lowerIndex = (int) ((float) Math.floor(normalizedBand));
                int upperIndex = Math.min(lowerIndex + 1, gains.length - 1);
                float blend = normalizedBand - lowerIndex;
                float interpolated = (gains[lowerIndex] * (1 - blend)) + (gains[upperIndex] * blend);
                // For example, with a range of -1500..1500, gain 0.2 gives 300 and gain -0.3 gives
                // -450.
                short level = (short) RangesKt.coerceIn((int) (interpolated >= 0 ? interpolated * maxLevel : interpolated * (-minLevel)), minLevel, maxLevel);
                eq.setBandLevel((short) i, level);
            }
            BassBoost boost = bassBoost;
            if (boost != null && boost.getStrengthSupported()) {
                // The strength under key "b" is scaled by 10 and clamped to 0..1000, so 50 becomes
                // 500.
                boost.setStrength((short) RangesKt.coerceIn(strength * 10, 0, 1000));
            }
        } catch (Throwable unused) {}
    }
}
