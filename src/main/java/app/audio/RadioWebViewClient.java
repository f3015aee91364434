package app.audio;

import static app.checks.NullChecks.areEqual;
import static app.checks.NullChecks.checkNotNullParameter;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lat.nrh.radios.MainActivity;

// Cliente de la WebView principal: cuando la página termina de cargar, marca la
// actividad como lista y aplica los insets; las URLs cuyo esquema no es "file" se
// abren con ACTION_VIEW fuera de la WebView.
public final class RadioWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public RadioWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView v, String url) {
        checkNotNullParameter("v", v);
        checkNotNullParameter("url", url);
        // ready gates PlayTask script evaluation, so calls made before this point are dropped.
        activity.ready = true;
        activity.applyInsets();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        checkNotNullParameter("v", v);
        checkNotNullParameter("r", r);
        // Returning false lets the WebView load file URLs itself.
        if (areEqual(r.getUrl().getScheme(), "file")) {
            return false;
        }
        // A failure to start the viewer is ignored. True is returned either way, so the WebView
        // never navigates to these URLs.
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl()));
        } catch (Throwable th) {
        }
        return true;
    }
}
