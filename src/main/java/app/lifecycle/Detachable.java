package app.lifecycle;

/**
 * Something that can be told it was detached from what held it.
 */
public interface Detachable {
    void onDetached();
}
