/*
 * Runnable that performs one of two deferred actions chosen by kind. Kind 0 evaluates a JavaScript
 * string in the activity's WebView. Kind 1 starts RadioService and queues a StationLoader, built
 * from a JSON object, through the bridge's whenReady. target and payload must have the types the
 * chosen kind casts them to, or run throws ClassCastException; any other kind does nothing.
 */
package app.audio;

import static app.checks.NullChecks.checkNotNullParameter;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import lat.nrh.radios.MainActivity;
import lat.nrh.radios.RadioService;

import org.json.JSONObject;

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
                MainActivity activity = (MainActivity) target;
                String code = (String) payload;
                checkNotNullParameter("activity", activity);
                checkNotNullParameter("$code", code);
                try {
                    // Script is dropped until the page has finished loading, or while there is no
                    // web. Any failure is swallowed by the catch below.
                    if (activity.ready) {
                        WebView webView = activity.web;
                        if (webView != null) {
                            // No result callback is passed, so the script's return value is
                            // discarded.
                            webView.evaluateJavascript(code, null);
                        }
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
            case 1: {
                JsBridge bridge = (JsBridge) target;
                JSONObject json = (JSONObject) payload;
                checkNotNullParameter("bridge", bridge);
                checkNotNullParameter("$j", json);
                Context context = bridge.activity;
                context.startService(new Intent(context, RadioService.class));
                bridge.whenReady(0, new StationLoader(json));
                return;
            }
        }
    }
}
