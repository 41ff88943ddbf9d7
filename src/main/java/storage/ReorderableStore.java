package storage;

/**
 * A store whose items the user may reorder: move exchanges the places of the items at the two
 * positions.
 */
public interface ReorderableStore<T> {

    void move(T from, T to);
}
