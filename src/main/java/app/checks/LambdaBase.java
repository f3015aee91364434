package app.checks;

import kotlin.jvm.internal.Lambda;

/** Base de las funciones de un argumento escritas en Java. */
public abstract class LambdaBase extends Lambda {
    public LambdaBase() {
        super(1);
    }
}
