// Stand-in for Firebase's com.google.firebase.database.DatabaseException (not served by any
// registry here): an unusable value or a failed access to the local database.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
