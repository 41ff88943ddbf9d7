package repository;

import storage.ModifiableStore;

/**
 * How a store of policies shows them: the label of each, and whether the user made it (only those
 * may be edited or deleted).
 */
public interface PolicyLabels extends ModifiableStore {
    boolean isUserCreated(Object entity);

    String toLabel(Object entity);

    @Override
    default boolean isModifiable(Object item) {
        return isUserCreated(item);
    }
}
