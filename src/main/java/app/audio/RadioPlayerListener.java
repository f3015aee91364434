/*
 * Follows the service's Media3 player and reacts to its callbacks: each change is logged through
 * RemoteLogger, the player state is pushed to the web page as NT.ev events via
 * PlaybackController.runScript, and radioService's watchdog and retry tasks are armed or cancelled
 * on PlaybackController.handler. Shared state lives on radioService (recovering, retryCount,
 * cutStartTime, alarm fields) and on PlayerState. Errors and ended live streams both end in
 * radioService.onAudioInterrupted, which gets a short reason text.
 */
package app.audio;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

import app.sequence.SequenceWrapper;
import app.sequence.ServiceReadyListener;
import app.sequence.TakeSequence;
import lat.nrh.radios.RadioService;

// Player.Listener de Media3 para el reproductor del servicio.
public final class RadioPlayerListener implements Player.Listener {

    /** El servicio que posee el reproductor que este oyente sigue. */
    public final RadioService radioService;

    /**
     * Construye el oyente sobre el servicio que posee el reproductor.
     *
     * @param radioService el servicio que posee el reproductor.
     */
    public RadioPlayerListener(RadioService radioService) {
        this.radioService = radioService;
    }

    /**
     * Derives the one word sent to the page: "buf" while buffering with play requested, "play"
     * while audible, otherwise "pause"; e.g. STATE_BUFFERING with playWhenReady false yields
     * "pause", not "buf".
     */
    public void sendPlayerState() {
        Player player = PlaybackController.player;
        // Without a player nothing is sent, so the page keeps its last state.
        if (player == null) return;
        boolean buffering = player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady();
        // Mientras se recupera un corte con reproducción pedida se sigue mostrando "buf".
        String action = "buf";
        if (!buffering) {
            if (player.isPlaying()) {
                action = "play";
            } else if (!radioService.recovering || !player.getPlayWhenReady()) {
                action = "pause";
            }
        }
        // The window.NT&& guard makes the script a no-op when the page has not defined NT; action
        // is always one of three fixed words, so it needs no escaping.
        PlaybackController.runScript("window.NT&&NT.ev('" + action + "')");
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player player = PlaybackController.player;
        RemoteLogger.log("I", "player", "estado " + RadioService.stateName(playbackState), "");
        Handler handler = PlaybackController.handler;
        // Removing first leaves at most one watchdog pending; every state change restarts the 15 s
        // timer, and only buffering with play requested arms it, so leaving buffering cancels it.
        handler.removeCallbacks(radioService.watchdogTask);
        if (playbackState == Player.STATE_BUFFERING
                && player != null && player.getPlayWhenReady()) {
            handler.postDelayed(radioService.watchdogTask, 15000);
        }
        if (playbackState == Player.STATE_ENDED) {
            if ((player != null && player.isCurrentMediaItemLive())
                    || (player != null && player.getDuration() == C.TIME_UNSET)) {
                // Un directo o una duración desconocida que termina: la emisora cortó.
                radioService.onAudioInterrupted("la emisora cerró la transmisión");
            } else {
                // A finite item that ends is not an interruption; the page just gets 'end'.
                PlaybackController.runScript("window.NT&&NT.ev('end')");
            }
        }
        sendPlayerState();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player player = PlaybackController.player;
        // With no player the log shows stateName(0) and "null" for the play request.
        RemoteLogger.log("I", "player", isPlaying ? "suena"
                : "no suena (estado " + RadioService.stateName(
                player != null ? player.getPlaybackState() : 0)
                + ", quiere sonar=" + (player != null ? player.getPlayWhenReady() : null) + ")", "");
        if (isPlaying) {
            Handler handler = PlaybackController.handler;
            // Audio is back, so pending stall and retry checks must not fire.
            handler.removeCallbacks(radioService.watchdogTask);
            handler.removeCallbacks(radioService.retryTask);
            if (radioService.recovering) {
                // Whole seconds since the cut, truncated: 12,900 ms gives 12.
                long sec = (System.currentTimeMillis() - radioService.cutStartTime) / 1000;
                RemoteLogger.log("I", "recuperado",
                        "el audio volvió tras " +
                                sec
                                + " s y " +
                                radioService.retryCount
                                + " intento(s)",
                        RemoteLogger.extraInfo);
                radioService.recovering = false;
            }
            // Reset on every start, even without a recovery, so the next cut counts attempts from
            // zero.
            radioService.retryCount = 0;
        }
        sendPlayerState();
        ShakeDetector shakeDetector = ShakeDetector.instance;
        // Refreshes the detector's shared context from the service before posting; if both
        // contexts are null the shake sensor is left as it was.
        Context context = radioService.getApplicationContext();
        if (context != null) {
            ShakeDetector.appContext = context.getApplicationContext();
        }
        Context appContext = ShakeDetector.appContext;
        if (appContext != null) {
            // SensorToggleTask rereads the "agitar" preference and playWhenReady on the handler,
            // then registers or unregisters the accelerometer only when that differs from
            // sensorRegistered.
            PlaybackController.handler.post(new SensorToggleTask(appContext, shakeDetector));
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Pausas impuestas por el sistema: foco de audio, auriculares fuera o supresión larga.
        boolean forzada = !playWhenReady && (
                reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                        || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                        || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG);
        String reasonName;
        switch (reason) {
            case Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST:
                reasonName = "usuario";
                break;
            case Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS:
                reasonName = "otra app tom\u00f3 el audio (foco)";
                break;
            case Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY:
                reasonName = "aud\u00edfonos/bluetooth desconectados";
                break;
            case Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE:
                reasonName = "control remoto";
                break;
            case Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM:
                reasonName = "fin del contenido";
                break;
            case Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG:
                reasonName = "suprimido mucho tiempo";
                break;
            default:
                reasonName = String.valueOf(reason);
                break;
        }
        // System-forced pauses log at W, everything else at I.
        RemoteLogger.log(forzada ? "W" : "I", "player",
                (playWhenReady ? "quiere sonar" : "pausado")
                        + (" \u00B7 motivo: " + reasonName),
                "");
        // Any pause, user ones included, ends recovery: counters reset and pending retry and
        // watchdog tasks are removed, so they do not run while paused.
        if (!playWhenReady) {
            radioService.recovering = false;
            radioService.retryCount = 0;
            Handler handler = PlaybackController.handler;
            handler.removeCallbacks(radioService.retryTask);
            handler.removeCallbacks(radioService.watchdogTask);
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int suppressionReason) {
        // Only logged at W; suppression itself triggers no recovery here.
        if (suppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            RemoteLogger.log("W", "player", "reproducci\u00F3n suprimida (raz\u00F3n " + suppressionReason + ", p. ej. p\u00E9rdida de foco de audio)", "");
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        PlayerState.reset();
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Only ICY entries are used; a batch with several IcyInfo entries sends one title call per
        // entry.
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof IcyInfo) {
                IcyInfo info = (IcyInfo) entry;
                // Backslashes are escaped before quotes so the added escapes are not doubled; e.g.
                // It's becomes It\'s, and a null title sends an empty string.
                String title = info.title == null ? "" : info.title
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("\n", " ");
                PlaybackController.runScript("window.NT&&NT.titulo('" + title + "')");
                // Un título que parece publicidad marca una pausa de 90 s.
                if (info.title != null && PlayerState.adFilter.pattern.matcher(info.title).find()) {
                    // Sets PlayerState.adHintUntil to now plus 90,000 ms; a later matching title
                    // pushes it forward again.
                    PlayerState.adHintUntil = System.currentTimeMillis() + 90 * 1000L;
                    RemoteLogger.log("I", "habla",
                            "el t\u00EDtulo de la emisora parece publicidad: \u00AB"
                                    + info.title.substring(0, Math.min(60, info.title.length()))
                                    + "\u00BB", "");
                }
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Cadena de causas del error, unidas con flechas.
        SequenceWrapper causes = new SequenceWrapper(new ServiceReadyListener(error));
        // Each element of chain is rendered with IdentityMapper.describeError and the results are
        // joined with " ← ".
        Sequence chain = new TakeSequence(causes);
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Iterator iterator = chain.iterator(); iterator.hasNext();) {
            Object element = iterator.next();
            // Pre-increment means the separator goes before the second and later elements, never
            // the first.
            if (++count > 1) {
                builder.append(" \u2190 ");
            }
            StringsKt.appendElement(builder, element, IdentityMapper.describeError);
        }
        String cause = builder.toString();
        // Only the direct cause is checked, so the "(HTTP 404)" style suffix appears only when
        // that cause is an InvalidResponseCodeException.
        Throwable httpCause = error.getCause();
        HttpDataSource.InvalidResponseCodeException httpError =
                httpCause instanceof HttpDataSource.InvalidResponseCodeException
                        ? (HttpDataSource.InvalidResponseCodeException) httpCause
                        : null;
        RemoteLogger.log("E", "error", error.getErrorCodeName()
                        + (httpError != null ? " (HTTP " + httpError.responseCode + ")" : ""),
                RemoteLogger.extraInfo
                        + " \u00B7 " + cause);
        // Con una alarma activa y sin tono sonando, suena el tono del teléfono en bucle.
        if (radioService.alarmActive && radioService.alarmRingtone == null) {
            // Every ringtone failure is swallowed so onAudioInterrupted below still runs.
            try {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // Falls back to the notification tone when no default alarm tone URI exists.
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ring = RingtoneManager.getRingtone(radioService.getApplicationContext(), uri);
                // Looping needs API 28 (P); older devices play the tone once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AudioHelpers.loopRingtone(ring);
                }
                ring.play();
                // Storing the ringtone makes the null check above skip later errors, so repeated
                // errors do not start a second tone.
                radioService.alarmRingtone = ring;
                RemoteLogger.log("W", "alarma",
                        "la emisora fall\u00F3: suena el tono de alarma del tel\u00E9fono", "");
            } catch (Throwable ignored) {
            }
        }
        radioService.onAudioInterrupted(error.getErrorCodeName()
                + (httpError != null ? " (HTTP " + httpError.responseCode + ")" : ""));
    }
}
