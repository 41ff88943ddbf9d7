package app.markdown;

import org.commonmark.parser.Parser;

/**
 * Parses markdown text (CommonMark) into a MarkdownNode. One shared instance.
 */
public class MarkdownParser {
    static MarkdownParser instance;
    final Parser parser = Parser.builder().build();

    public static synchronized MarkdownParser instance() {
        if (instance == null)
            instance = new MarkdownParser();
        return instance;
    }

    public MarkdownNode parse(String text) {
        return new MarkdownNode(parser.parse(text != null ? text : ""));
    }
}
