package app.exception;

/**
 * Thrown to indicate that a method has been invoked at an illegal or inappropriate time. In
 * addition to the normal throwable which is provided, there is a {@link #detail} attached to the
 * exception that provide useful detail on the internal state.
 *
 */
public class CodedStateException extends IllegalStateException {

    /**
     * The details of the exception
     */
    public final String detail;

    /**
     * Create a {@link CodedStateException} with the specified detail message.
     * @param message The detail message
     */
    public CodedStateException(String message) {
        this(message, null, null);
    }

    /**
     * Create a {@link CodedStateException} with the specified detail message.
     * @param message The detail message
     * @param detail The details of the exception
     */
    public CodedStateException(String message, String detail) {
        this(message, detail, null);
    }

    /**
     * Create a {@link CodedStateException} with the specified detail message and the possible cause
     * of this exception;
     * @param message The detail message
     * @param detail The details of the exception
     * @param cause The cause of this exception
     */
    public CodedStateException(String message, String detail, Throwable cause) {
        // The cause goes to the superclass, so getCause() returns it; it may be null.
        super(message, cause);
        // Kept apart from the message, and null when built with the one-argument constructor.
        this.detail = detail;
    }
}
