/*
 * Boolean function that, on true, posts a kind-2 ServiceRunnable for the held RadioService to the
 * main-thread handler. That runnable reschedules the retry if a recovery is running. False does
 * nothing, and the result is Unit.
 */
package app.sequence;

import android.os.Handler;

import app.audio.PlaybackController;
import app.audio.ServiceRunnable;
import app.checks.LambdaBase;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import lat.nrh.radios.RadioService;

/** Con true, avisa al servicio que volvió la conexión. */
public final class ServiceReadyListener extends LambdaBase implements Function1 {
    public final Object service;

    public ServiceReadyListener(Object obj) {
        super();
        this.service = obj;
    }

    @Override
    public Object invoke(Object obj) {
        // The argument is cast and unboxed directly, so it must be a non-null Boolean.
        if (((Boolean) obj).booleanValue()) {
            Handler handler = PlaybackController.handler;
            handler.post(new ServiceRunnable((RadioService) this.service, 2));
        }
        return Unit.INSTANCE;
    }
}
