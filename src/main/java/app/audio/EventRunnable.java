/*
 * Runnable that keeps a target, an argument and an index, and picks its action by kind. For kind 0
 * it reads the target as a JsBridge and the argument as a StationLoader, then calls whenReady with
 * the index plus one. The second constructor fixes kind 2 and stores a DRM event dispatcher and
 * listener. run() acts only for kind 0.
 */
package app.audio;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import app.checks.NullChecks;
import kotlin.jvm.functions.Function1;

public final class EventRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final int index;

    public EventRunnable(Object target, int index, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JsBridge jsBridge = (JsBridge) this.target;
                NullChecks.checkNotNullParameter("this$0", jsBridge);
                Function1 callback = (Function1) this.argument;
                NullChecks.checkNotNullParameter("$f", callback);
                // The index goes up by one on the way out, so an instance built with index 2 calls
                // whenReady with 3.
                jsBridge.whenReady(this.index + 1, (StationLoader) callback);
                return;
        }
    }

    public EventRunnable(DrmSessionEventListener.EventDispatcher eventDispatcher, DrmSessionEventListener drmSessionEventListener, int i) {
        this.kind = 2;
        this.target = eventDispatcher;
        this.argument = drmSessionEventListener;
        this.index = i;
    }
}
