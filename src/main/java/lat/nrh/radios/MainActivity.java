package lat.nrh.radios;

import app.audio.DelayedActionTask;
import app.audio.JsBridge;
import app.audio.MediaParserOptions;
import app.audio.PlayTask;
import app.audio.RadioWebViewClient;
import app.audio.RemoteLogger;
import app.audio.ActivityCallback;
import app.audio.InsetsListener;
import app.audio.ScreenWakeHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Actividad principal: aloja el WebView con la interfaz web.
 *  Tambien recibe las alarmas (extra alarma=true), enciende la pantalla y avisa a la web. */
public final class MainActivity extends Activity {
    /**
     * Volatile so other threads see the current activity. It is cleared in onDestroy only while it
     * still points to that activity.
     */
    public static volatile MainActivity current;
    public WebView web;
    public boolean ready;
    public int inTop, inBot;

    /** Ejecuta JS en la webview (vuelve al hilo de UI si hace falta). */
    public void evaluate(final String js) {
        // evaluateJavascript must run on the UI thread, so callers on any thread post here.
        runOnUiThread(new PlayTask(this, js, 0));
    }

    /** Inyecta las barras del sistema como variables CSS (--top/--bot) para el CSS de la web. */
    public void applyInsets() {
        // Before the page is ready this does nothing and the values wait in inTop/inBot. For
        // example, 24 and 48 become --top:24px and --bot:48px.
        if (!ready) return;
        web.evaluateJavascript("document.documentElement.style.setProperty('--top','"
                + inTop + "px');document.documentElement.style.setProperty('--bot','" + inBot + "px')", null);
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        current = this;
        // Alarma que abre la app a pantalla bloqueada: enciende la pantalla por encima del lock.
        Intent i0 = getIntent();
        // The page is not loaded yet, so unlike onNewIntent the web is not told the alarm rang.
        if (i0 != null && i0.getBooleanExtra("alarma", false)) {
            ScreenWakeHelper.showWhenLocked(this);
            ScreenWakeHelper.turnScreenOn(this);
        }
        MediaParserOptions.setDecorFitsSystemWindows(getWindow());
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        web = new WebView(this);
        web.setBackgroundColor(0xFF07080C);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // A fixed 100 percent text zoom keeps the web layout independent of the system font size.
        ws.setTextZoom(100);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new RadioWebViewClient(this));
        web.addJavascriptInterface(new JsBridge(this), "Nativo");
        setContentView(web);
        // Los insets del sistema llegan a la web como variables CSS.
        web.setOnApplyWindowInsetsListener(new InsetsListener(this));
        // Loaded after the bridge is added, because an added interface only becomes visible on the
        // next page load.
        web.loadUrl("file:///android_asset/web/index.html");
        pedirNotificaciones();
    }

    /** En Android 13+ pide el permiso de notificaciones si aun no esta concedido. */
    private void pedirNotificaciones() {
        // Below API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.POST_NOTIFICATIONS }, 1);
    }

    /** Dictado por voz: resultado del dialogo de reconocimiento. */
    public static final int REQ_VOZ = 4711;

    @Override public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_VOZ) return;
        String texto = "";
        if (res == RESULT_OK && data != null) {
            java.util.List<String> r =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first hypothesis is used. A cancelled result, missing data or an empty list
            // sends an empty string.
            if (r != null && !r.isEmpty() && r.get(0) != null) texto = r.get(0);
        }
        // quote() turns the text into a JS string literal, so quotes or newlines cannot break the
        // script.
        evaluate("window.NT&&NT.voz(" + org.json.JSONObject.quote(texto) + ")");
    }

    @Override public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (i != null && i.getBooleanExtra("alarma", false)) {
            ScreenWakeHelper.showWhenLocked(this);
            ScreenWakeHelper.turnScreenOn(this);
            evaluate("window.NT&&NT.alarmaSuena&&NT.alarmaSuena()");
        }
    }

    // Log: la app pasa a pantalla / a segundo plano; se lleva la cuenta de pantallas visibles.
    @Override public void onResume() {
        super.onResume();
        RemoteLogger.visibleCount++;
        RemoteLogger.log("I", "app", "app en pantalla", "");
    }
    @Override public void onPause() {
        super.onPause();
        // Clamped so that an unmatched pause never makes the count negative.
        RemoteLogger.visibleCount = Math.max(0, RemoteLogger.visibleCount - 1);
        RemoteLogger.log("I", "app", "app pasa a segundo plano", "");
        RemoteLogger.flushExecutor.execute(new DelayedActionTask(0));
    }

    @Override public void onBackPressed() {
        // Mientras la web no esta lista, atras manda la app al segundo plano.
        if (!ready) { moveTaskToBack(true); return; }
        web.evaluateJavascript("(window.NT&&NT.atras&&NT.atras())?'1':'0'",
                new ActivityCallback(this));
    }

    /**
     * A newer activity may already have replaced the instance in its onCreate.
     */
    @Override public void onDestroy() { if (current == this) current = null; super.onDestroy(); }
}
