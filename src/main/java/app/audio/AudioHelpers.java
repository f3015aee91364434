/*
 * Static one-call wrappers: building a MediaSessionManager.RemoteUserInfo from package name, pid
 * and uid, and making a Ringtone loop.
 */
package app.audio;

import android.media.Ringtone;
import android.media.session.MediaSessionManager;

public abstract class AudioHelpers {

    public static void createRemoteUserInfo(int pid, int uid, String packageName) {
        new MediaSessionManager.RemoteUserInfo(
                packageName, pid, uid
        );
    }

    /** Hace que el tono suene en bucle. */
    public static void loopRingtone(Ringtone ring) {
        ring.setLooping(true);
    }
}
