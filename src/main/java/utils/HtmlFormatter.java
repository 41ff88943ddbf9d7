package utils;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns a resource text holding HTML markup into styled text.
 */
public class HtmlFormatter {
    public static Spanned format(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}
