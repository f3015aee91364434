package app.text;

/** Funciones de texto con la cantidad primero, sobre kotlin.text.StringsKt. */
public abstract class Strings {
    /** Los primeros n caracteres (todo el texto si es más corto). */
    public static String take(int n, String text) {
        return kotlin.text.StringsKt.take(text, n);
    }

    public static String truncate(int n, String text) {
        return take(n, text);
    }

    public static int indexOf(String text, String other, int startIndex, boolean ignoreCase) {
        return kotlin.text.StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }
}
