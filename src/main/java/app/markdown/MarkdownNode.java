package app.markdown;

import org.commonmark.node.Node;

/**
 * A parsed markdown document (the root of its CommonMark tree).
 */
public class MarkdownNode {
    final Node node;

    MarkdownNode(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
