package com.quasatro.core.io;

/**
 * A package that cannot be read or opened (unchecked: readers may meet it anywhere).
 */
public class QException extends RuntimeException {
    public QException(String message) {
        super(message);
    }

    public QException(String message, Throwable cause) {
        super(message, cause);
    }
}
