/*
 * Converts system-bar and display-cutout insets from pixels to density-independent units, stores
 * the top and bottom values on the activity and asks it to reapply them; the original insets are
 * returned unchanged.
 */
package app.audio;

import static app.checks.NullChecks.checkNotNullExpressionValue;
import static app.checks.NullChecks.checkNotNullParameter;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import lat.nrh.radios.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        checkNotNullParameter("activity", activity);
        checkNotNullParameter("v", view);
        checkNotNullParameter("ins", insets);
        Insets insets2 = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        checkNotNullExpressionValue("getInsets(...)", insets2);
        // Integer casting truncates: an 80 px top inset at density 2.625 is 30.47 and becomes 30.
        float densityScale = activity.getResources().getDisplayMetrics().density;
        activity.inTop = (int) (insets2.top / densityScale);
        activity.inBot = (int) (insets2.bottom / densityScale);
        activity.applyInsets();
        return insets;
    }
}
