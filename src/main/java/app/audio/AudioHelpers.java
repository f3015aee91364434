package app.audio;

import android.media.Ringtone;
import android.media.session.MediaSessionManager;

public abstract class AudioHelpers {

    public static void createRemoteUserInfo(int playSound, int playSoundLoop, String raw_sound) {
        new MediaSessionManager.RemoteUserInfo(
                raw_sound, playSound, playSoundLoop
        );
    }

    /** Hace que el tono suene en bucle. */
    public static void loopRingtone(Ringtone ring) {
        // setLooping exists only from API 28. The caller checks P before calling it.
        ring.setLooping(true);
    }
}
