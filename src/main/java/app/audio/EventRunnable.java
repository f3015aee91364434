package app.audio;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import app.checks.NullChecks;
import app.events.EventHolder;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArraySet;

public final class EventRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final int index;

    /**
     * Argument order is target, index, argument, kind. The second constructor fixes kind to 2.
     */
    public EventRunnable(Object obj, int i, Object obj2, int kind) {
        this.kind = kind;
        this.target = obj;
        this.index = i;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JsBridge jsBridge = (JsBridge) this.target;
                NullChecks.checkNotNullParameter("this$0", jsBridge);
                // Kind 0 needs a JsBridge target and a StationLoader argument. Otherwise the cast
                // fails.
                z.a_2 callback = (z.a_2) this.argument;
                NullChecks.checkNotNullParameter("$f", callback);
                // Passes index plus one, not index.
                jsBridge.whenReady(this.index + 1, (StationLoader) callback);
                return;
            case 1:
                // Kind 1 expects a CopyOnWriteArraySet target and a ListenerSet.Event argument.
                ListenerSet.a((CopyOnWriteArraySet) this.target, this.index, (ListenerSet.Event) this.argument);
                return;
            case 2:
                DrmSessionEventListener.EventDispatcher.c((DrmSessionEventListener.EventDispatcher) this.target, (DrmSessionEventListener) this.argument, this.index);
                return;
            default:
                EventHolder eventHolder = (EventHolder) this.target;
                // Every other kind expects an EventHolder and a Serializable argument.
                eventHolder.sink.accept(this.index, (Serializable) this.argument);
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
