/*
 * String helpers. isBlank walks each index through an IntRange and reports whether every character
 * is whitespace or a space character. replace substitutes every occurrence of a substring, finding
 * matches with Strings.indexOf and building the result in a single StringBuilder.
 */
package app.text;

import app.checks.NullChecks;
import app.range.IntProgression;
import app.range.IntProgressionIterator;
import app.range.IntRange;

import java.util.Collection;
import java.util.Iterator;

public abstract class StringsKt extends FinalCommand {
    public static boolean isBlank(String text) {
        NullChecks.checkNotNullParameter("<this>", text);
        if (text.length() == 0) {
            return true;
        }
        // For "ab" the range is 0..1. An empty string has already returned true above.
        IntProgression indices = new IntRange(0, text.length() - 1, 1);
        if ((indices instanceof Collection) && ((Collection) indices).isEmpty()) {
            return true;
        }
        Iterator it = indices.iterator();
        while (true) {
            if (it.hasNext()) {
                char charAt = text.charAt(((IntProgressionIterator) it).nextInt());
                // Both checks are used, so a no-break space (U+00A0), which isWhitespace rejects,
                // still counts as blank.
                if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    public static String replace(String text, String oldValue, String newValue) {
        int nextStart;
        NullChecks.checkNotNullParameter("<this>", text);
        int indexOf = Strings.indexOf(text, oldValue, 0, false);
        if (indexOf < 0) {
            return text;
        }
        int length = oldValue.length();
        // An empty oldValue has length 0. The search step of at least 1 keeps the scan moving
        // forward.
        int searchStep = 1;
        if (length >= 1) {
            searchStep = length;
        }
        // Capacity is sized for a single replacement. A negative value can only come from int
        // overflow, and it ends in OutOfMemoryError.
        int capacity = (text.length() - length) + newValue.length();
        if (capacity >= 0) {
            StringBuilder builder = new StringBuilder(capacity);
            int copyStart = 0;
            do {
                builder.append(text, copyStart, indexOf);
                builder.append(newValue);
                copyStart = indexOf + length;
                // With an empty oldValue, a match at text.length() is the last possible one, so
                // the loop stops there.
                if (indexOf >= text.length()) {
                    break;
                }
                nextStart = indexOf + searchStep;
                indexOf = Strings.indexOf(text, oldValue, nextStart, false);
            } while (indexOf > 0);
            builder.append(text, copyStart, text.length());
            String result = builder.toString();
            NullChecks.checkNotNullExpressionValue("toString(...)", result);
            return result;
        }
        throw new OutOfMemoryError();
    }
}
