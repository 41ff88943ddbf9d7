package errors;

/**
 * A test could not be prepared from what the player was given (a copy sheet or an option that is
 * not valid). Unchecked: it comes from code that declares nothing.
 */
public class PrepareException extends IllegalArgumentException {
    public PrepareException(String message) {
        super(message);
    }

    public PrepareException(String message, Throwable cause) {
        super(message, cause);
    }
}
