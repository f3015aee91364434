/*
 * Holds a pattern that matches advertising-related words in several languages and scripts.
 * toString returns the pattern's source text.
 */
package app.text;

import app.checks.NullChecks;

import java.io.Serializable;
import java.util.regex.Pattern;

/** Reconoce textos de publicidad en varios idiomas. */
public final class AdFilter implements Serializable {
    public final Pattern pattern;

    public AdFilter() {
        // (?i) folds case for ASCII letters only, because no Unicode-case flag is set. The
        // non-Latin terms match only as written.
        Pattern compile = Pattern.compile("(?i)(publicidad|comercial|spot|advert|anuncio|jingle|commercial|werbung|publicit|pubblicit|reklam|реклам|广告|廣告|광고|iklan)");
        NullChecks.checkNotNullExpressionValue("compile(...)", compile);
        this.pattern = compile;
    }

    @Override
    public final String toString() {
        String pattern = this.pattern.toString();
        NullChecks.checkNotNullExpressionValue("toString(...)", pattern);
        return pattern;
    }
}
