package app.security;

/**
 * A package password could not be kept, read or checked.
 */
public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }

    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
