package app.audio;

import static app.checks.NullChecks.checkNotNullParameter;
import static app.checks.NullChecks.throwUninitializedPropertyAccessException;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.profile.AsyncHandler;
import app.profile.ProfileWriteTask;

import java.util.Random;

import lat.nrh.radios.MainActivity;
import lat.nrh.radios.RadioService;

import org.json.JSONObject;

/**
 * One Runnable for several deferred calls, chosen by kind. target and payload are cast unchecked
 * to the types that kind expects, so a mismatched pair throws ClassCastException.
 */
public final class PlayTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public PlayTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity this$0 = (MainActivity) target;
                String code = (String) payload;
                checkNotNullParameter("this$0", this$0);
                checkNotNullParameter("$code", code);
                try {
                    // Script is dropped until the page has finished loading. Any failure,
                    // including a null web, is swallowed by the catch below.
                    if (this$0.ready) {
                        WebView webView = this$0.web;
                        if (webView != null) {
                            webView.evaluateJavascript(code, null);
                        } else {
                            throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
            case 1: {
                JsBridge this$02 = (JsBridge) target;
                JSONObject json = (JSONObject) payload;
                checkNotNullParameter("this$0", this$02);
                checkNotNullParameter("$j", json);
                Context context = this$02.activity;
                // The service is started before the station is handed to whenReady.
                context.startService(new Intent(context, RadioService.class));
                this$02.whenReady(0, new StationLoader(json));
                return;
            }
            case 2:
                SimpleBasePlayer.p((SimpleBasePlayer) target, (com.google.common.util.concurrent.w_2) payload);
                return;
            case 3:
                NetworkTypeObserver.a((NetworkTypeObserver) target, (NetworkTypeObserver.Listener) payload);
                return;
            case 4:
                Util.b((com.google.common.util.concurrent.C_2) target, (com.google.common.util.concurrent.w_2) payload);
                return;
            case 5:
                AudioRendererEventListener.EventDispatcher.l((AudioRendererEventListener.EventDispatcher) target, (String) payload);
                return;
            case 6:
                DefaultAudioSink.b((AudioSink.Listener) target, (AudioSink.AudioTrackConfig) payload);
                return;
            case 7:
                SphericalGLSurfaceView.b((SphericalGLSurfaceView) target, (SurfaceTexture) payload);
                return;
            // Any kind outside 0–7 lands here. The profile write is scheduled after a random
            // 5000–5999 ms delay on the main looper. On API 28 and later the handler comes from
            // AsyncHandler.create.
            default: {
                ((ProfileInstallerInitializer) target).getClass();
                Handler createAsync = Build.VERSION.SDK_INT >= 28 ? AsyncHandler.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                Random random = new Random();
                int nextInt = random.nextInt(Math.max(1000, 1));
                Context context2 = (Context) payload;
                createAsync.postDelayed(new ProfileWriteTask(context2, 0), nextInt + 5000);
                return;
            }
        }
    }
}
