/*
 * Each method forwards one value to a PlaybackMetrics.Builder or TrackChangeEvent.Builder and
 * returns nothing, except the player name and version setters, which write fixed strings and
 * return the builder for chaining. The caller owns the builder and must still call build on it;
 * values are passed through unchecked.
 */
package app.audio;

import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

// Llamadas a los builders de android.media.metrics aisladas en métodos estáticos.
public abstract class PlaybackMetricsBuilders {

    public static void setPlaybackType(PlaybackMetrics.Builder builder, int playbackType) {
        // playbackType, streamType and drmType are the int constants defined on PlaybackMetrics,
        // passed as given.
        builder.setPlaybackType(playbackType);
    }

    public static void setChannelCount(TrackChangeEvent.Builder builder, int channelCount) {
        // Track fields use the platform units, e.g. sample rate in Hz and bitrate in bits per
        // second.
        builder.setChannelCount(channelCount);
    }

    public static void setAudioSampleRate(TrackChangeEvent.Builder builder, int audioSampleRate) {
        builder.setAudioSampleRate(audioSampleRate);
    }

    public static void setSampleMimeType(TrackChangeEvent.Builder builder, String sampleMimeType) {
        builder.setSampleMimeType(sampleMimeType);
    }

    public static void setCodecName(TrackChangeEvent.Builder builder, String codecName) {
        builder.setCodecName(codecName);
    }

    public static void setWidth(TrackChangeEvent.Builder builder, int width) {
        builder.setWidth(width);
    }

    public static void setLanguage(TrackChangeEvent.Builder builder, String language) {
        builder.setLanguage(language);
    }

    public static PlaybackMetrics.Builder setPlayerVersion(PlaybackMetrics.Builder builder) {
        // Fixed version string to go with the Media3 player name set by setPlayerName.
        return builder.setPlayerVersion("1.3.1");
    }

    public static PlaybackMetrics.Builder setPlayerName(PlaybackMetrics.Builder builder) {
        return builder.setPlayerName("AndroidXMedia3");
    }

    public static void setStreamType(PlaybackMetrics.Builder builder, int streamType) {
        builder.setStreamType(streamType);
    }

    public static void setMediaDurationMillis(PlaybackMetrics.Builder builder, long mediaDurationMillis) {
        // Duration is a long in milliseconds, unlike the int track fields.
        builder.setMediaDurationMillis(mediaDurationMillis);
    }

    public static void setBitrate(TrackChangeEvent.Builder builder, int bitrate) {
        builder.setBitrate(bitrate);
    }

    public static void setContainerMimeType(TrackChangeEvent.Builder builder, String containerMimeType) {
        builder.setContainerMimeType(containerMimeType);
    }

    public static void setHeight(TrackChangeEvent.Builder builder, int height) {
        builder.setHeight(height);
    }

    public static void setDrmType(PlaybackMetrics.Builder builder, int drmType) {
        builder.setDrmType(drmType);
    }
}
