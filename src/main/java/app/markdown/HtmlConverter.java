package app.markdown;

import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Renders parsed markdown as HTML. One shared instance.
 */
public class HtmlConverter {
    static HtmlConverter instance;
    final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public static synchronized HtmlConverter instance() {
        if (instance == null)
            instance = new HtmlConverter();
        return instance;
    }

    public String renderHtml(MarkdownNode node) {
        return renderer.render(node.getNode());
    }
}
