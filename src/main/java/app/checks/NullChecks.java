/*
 * Kotlin's null and equality checks are re-exposed with the name or expression argument first;
 * each method forwards straight to kotlin.jvm.internal.Intrinsics.
 */
package app.checks;

import kotlin.jvm.internal.Intrinsics;

/** Comprobaciones de nulos con el nombre primero, sobre kotlin.jvm.internal.Intrinsics. */
public abstract class NullChecks {
    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNullParameter(String name, Object value) {
        // Arguments are swapped back here, since Intrinsics takes the value first and the name
        // second.
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
