/*
 * Runnable that, for kind 0, sets the system bar appearance of the JsBridge activity's window. A
 * true flag asks for light bars, and false clears that appearance. Other kinds do nothing.
 */
package app.audio;

import android.view.WindowInsetsController;

import app.checks.NullChecks;

public final class InsetsRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public InsetsRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Kind 0 needs a JsBridge.
        switch (this.kind) {
            case 0:
                JsBridge jsBridge = (JsBridge) this.target;
                NullChecks.checkNotNullParameter("this$0", jsBridge);
                // Window.getInsetsController exists from API 30 and can return null. When it does,
                // the bar appearance is left as it was.
                WindowInsetsController insetsController = jsBridge.activity.getWindow().getInsetsController();
                if (insetsController != null) {
                    // barras de estado y de navegación claras
                    MediaParserOptions.setSystemBarsAppearance(insetsController,
                            this.flag ? MediaParserOptions.LIGHT_SYSTEM_BARS : 0);
                }
                return;
        }
    }
}
