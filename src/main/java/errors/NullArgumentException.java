package errors;

/** A required argument was null. */
public class NullArgumentException extends IllegalArgumentException {
    public NullArgumentException(String message) {
        super(message);
    }
}
