/*
 * Static wrappers around single platform calls: reading MediaFormat integers with defaults,
 * building codec performance points and media sessions, setting an audio capture policy, and
 * promoting the radio service to a media-playback foreground service. Each method forwards its
 * arguments, so callers must run where the wrapped call exists.
 */
package app.audio;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.session.MediaSession;
import android.os.Bundle;

import lat.nrh.radios.RadioService;

public abstract class PlatformCompat {
    public static int getBitrate(MediaFormat format) {
        // Yields -1 when the bit-rate key is absent, unlike getFormatInt, which defaults to 0.
        return format.getInteger(MediaFormat.KEY_BIT_RATE, -1);
    }

    public static int getFormatInt(MediaFormat format, String name) {
        return format.getInteger(name, 0);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint defaultPerformancePoint() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int fps) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps);
    }

    public static MediaSession createMediaSession(Context context, String tag, Bundle extras) {
        return new MediaSession(context, tag, extras);
    }

    public static void noOp() {
    }

    public static void setCapturePolicy(AudioAttributes.Builder builder, int policy) {
        builder.setAllowedCapturePolicy(policy);
    }

    public static void startForegroundNotification(RadioService service, Notification notification) {
        // The notification id is fixed at 777, so repeated calls reuse the same notification.
        service.startForeground(777, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
