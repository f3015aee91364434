/*
 * One class stands in for many media3 bundle functions, and the kind given at construction picks
 * the type converted to or from a Bundle. apply serves as a Guava Function for a few kinds, and
 * fromBundle restores the other media3 types. The debug view hook simply delegates to the no-op
 * provider.
 */
package app.audio;

import android.os.Bundle;
import android.view.SurfaceView;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.HeartRating;
import androidx.media3.common.Label;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PercentageRating;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.StreamKey;

import com.google.common.base.Function;

/**
 * Shared implementation of media3 bundle creators and converters; {@code kind} selects the behaviour.
 */
public final class BundleFactory implements Function, DebugViewProvider {
    /**
     * Every call dispatches on this value. A kind missing from a switch falls to that switch's
     * default, so kind 0, as used in PlayerState, yields SubtitleConfiguration in apply and Rating
     * in fromBundle.
     */
    public final int kind;
    public BundleFactory(int kind) { this.kind = kind; }

    @Override
    public Object apply(Object value) {
        // Kinds 7 and 19 restore a Label or StreamKey from a Bundle, while 9, 16 and 17 turn an
        // object into one. The value is cast unchecked, so a mismatched argument throws
        // ClassCastException.
        switch (kind) {
            case 7: return Label.fromBundle((android.os.Bundle) value);
            case 9: return ((Label) value).toBundle();
            case 16: return ((StreamKey) value).toBundle();
            case 17: return ((MediaItem.SubtitleConfiguration) value).toBundle();
            case 19: return StreamKey.fromBundle((android.os.Bundle) value);
            default: return MediaItem.SubtitleConfiguration.fromBundle((android.os.Bundle) value);
        }
    }

    public Object fromBundle(android.os.Bundle bundle) {
        // Each branch restores the named media3 type from the bundle. Kind 22 here and the default
        // of apply both build a SubtitleConfiguration.
        switch (kind) {
            case 1: return androidx.media3.common.AdPlaybackState.fromBundle(bundle);
            case 2: return AdPlaybackState.AdGroup.fromBundle(bundle);
            case 3: return AudioAttributes.fromBundle(bundle);
            case 4: return ColorInfo.fromBundle(bundle);
            case 6: return androidx.media3.common.DeviceInfo.fromBundle(bundle);
            case 8: return Format.fromBundle(bundle);
            case 10: return HeartRating.fromBundle(bundle);
            case 11: return MediaItem.fromBundle(bundle);
            case 12: return MediaItem.AdsConfiguration.fromBundle(bundle);
            case 13: return MediaItem.ClippingConfiguration.fromBundle(bundle);
            case 14: return MediaItem.DrmConfiguration.fromBundle(bundle);
            case 15: return MediaItem.LiveConfiguration.fromBundle(bundle);
            case 18: return MediaItem.LocalConfiguration.fromBundle(bundle);
            case 21: return MediaItem.RequestMetadata.fromBundle(bundle);
            case 22: return MediaItem.SubtitleConfiguration.fromBundle(bundle);
            case 23: return MediaMetadata.fromBundle(bundle);
            case 24: return PercentageRating.fromBundle(bundle);
            case 25: return PlaybackException.fromBundle(bundle);
            case 26: return PlaybackParameters.fromBundle(bundle);
            case 27: return Player.Commands.fromBundle(bundle);
            case 28: return Player.PositionInfo.fromBundle(bundle);
            default: return Rating.fromBundle(bundle);
        }
    }

    @Override
    public SurfaceView getDebugPreviewSurfaceView(int width, int height) {
        // Returns what the no-op provider gives, so no debug preview surface is added.
        return DebugViewProvider.NONE.getDebugPreviewSurfaceView(width, height);
    }
}
