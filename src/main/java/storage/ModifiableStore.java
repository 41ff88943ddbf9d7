package storage;

/**
 * A store that tells which of its items the user may edit or delete.
 */
public interface ModifiableStore {

    boolean isModifiable(Object item);
}
