/*
 * Player listener that, each time the audio session id changes, takes the application context from
 * the held RadioService and passes it with the new session id to AudioEffects.apply, so the
 * effects follow the current session.
 */
package app.audio;

import android.content.Context;

import androidx.media3.common.Player;

import app.checks.NullChecks;

import lat.nrh.radios.RadioService;

/** Aplica los efectos de audio cuando cambia la sesión de audio. */
public final class AudioSessionListener implements Player.Listener {
    public final RadioService service;

    public AudioSessionListener(RadioService radioService) {
        this.service = radioService;
    }

    @Override
    public final void onAudioSessionIdChanged(int audioSessionId) {
        Context applicationContext = this.service.getApplicationContext();
        NullChecks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
        AudioEffects.apply(applicationContext, audioSessionId);
    }
}
