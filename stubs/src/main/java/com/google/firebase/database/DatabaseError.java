// Replacement for Firebase's DatabaseError: the reason a read was cancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    public DatabaseError(String message) {
        mMessage = message;
    }

    /**
     * Gives a plain Exception, unlike Firebase, which gives a DatabaseException.
     */
    public Exception toException() {
        return new Exception(mMessage);
    }
}
