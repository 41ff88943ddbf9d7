package app.host;

/**
 * A host that opens some links itself (its own screens): handlesLink opens the link and tells
 * whether it did.
 */
public interface LinkHandler {

    boolean handlesLink(String link);
}
