package app.cache;

/**
 * Plain text made fit for the HTML texts of the product descriptions: line breaks become
 * &lt;br/&gt;.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    public static String format(String text) {
        return text == null ? null : text.replace("\r\n", "\n").replace("\n", "<br/>");
    }
}
