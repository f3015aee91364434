/*
 * Handles the result of a WebView JavaScript evaluation: unless the result is exactly the JSON
 * string "1" (quotes included), it sends the activity's task to the background.
 */
package app.audio;

import static app.checks.NullChecks.areEqual;
import static app.checks.NullChecks.checkNotNullParameter;

import android.webkit.ValueCallback;

import lat.nrh.radios.MainActivity;

public final class ActivityCallback implements ValueCallback {
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String str = (String) value;
        checkNotNullParameter("activity", activity);
        if (!areEqual(str, "\"1\"")) {
            activity.moveTaskToBack(true);
        }
    }
}
