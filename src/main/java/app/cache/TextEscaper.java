package app.cache;

import android.text.TextUtils;

/**
 * Escapes text for insertion into HTML markup.
 */
public final class TextEscaper {
    private TextEscaper() {
    }

    public static String escape(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
