// Stand-in for Firebase's com.google.firebase.database.DatabaseError (not served by any registry
// here): why a read or write of the local database failed.
package com.google.firebase.database;

public class DatabaseError {
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final Throwable cause;

    private DatabaseError(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(UNKNOWN_ERROR, "An unknown error occurred: " + e.getMessage(), e);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message, cause);
    }
}
