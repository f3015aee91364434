/*
 * Kotlin Function1 whose kind field picks one of three mappings; the three static instances use
 * kinds 0, 1 and 2.
 */
package app.audio;

import org.json.JSONObject;

import app.checks.LambdaBase;
import kotlin.jvm.functions.Function1;
import app.text.Strings;

public final class IdentityMapper extends LambdaBase implements Function1 {
    public static final IdentityMapper jsonToString = new IdentityMapper(0);
    public static final IdentityMapper unwrapCause = new IdentityMapper(1);
    public static final IdentityMapper describeError = new IdentityMapper(2);
    public final int kind;

    public IdentityMapper(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        switch (kind) {
            case 0: {
                JSONObject it = (JSONObject) input;
                // Kind 0 returns the object's JSON text.
                return it.toString();
            }
            case 1: {
                Throwable it = (Throwable) input;
                // Kind 1 returns the direct cause, which may be null.
                return it.getCause();
            }
            default: {
                // Any other kind gives the simple class name, ": ", then the message cut by
                // Strings.take to 120, empty when null; e.g. "IOException: timeout".
                Throwable it = (Throwable) input;
                String name = it.getClass().getSimpleName();
                String m = it.getMessage();
                return name + ": " + Strings.take(120, m == null ? "" : m);
            }
        }
    }
}
