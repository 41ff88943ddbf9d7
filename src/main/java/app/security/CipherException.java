package app.security;

/**
 * A failure to encrypt or decrypt data.
 */
public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
