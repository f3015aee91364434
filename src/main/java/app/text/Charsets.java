/*
 * Charset constants looked up by name when the class loads. Only UTF_8 is public, and the other
 * five are private.
 */
package app.text;

import java.nio.charset.Charset;

public abstract class Charsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final Charset UTF_16 = Charset.forName("UTF-16");

    private static final Charset UTF_16BE = Charset.forName("UTF-16BE");

    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");

    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
}
