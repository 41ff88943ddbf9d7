package errors;

/** A store was used in a state that does not allow it (not initialized, already initialized, busy). */
public class StoreStateException extends IllegalStateException {
    public StoreStateException(String message) {
        super(message);
    }
}
