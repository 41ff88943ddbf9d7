package app.cache;

import utils.StringUtils;

/**
 * Small HTML styles for the dialog messages.
 */
public final class HtmlStyles {
    private HtmlStyles() {
    }

    /** The text, HTML-escaped, in bold. */
    public static String highlight(String text) {
        return "<b>" + StringUtils.escapeHtml(text) + "</b>";
    }
}
