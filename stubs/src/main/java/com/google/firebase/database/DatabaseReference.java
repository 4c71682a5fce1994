// Replacement for Firebase's DatabaseReference: one path in the in-memory FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(mPath, listener);
        return listener;
    }

    /**
     * Returns nothing in this stub, unlike Firebase, which returns a Task.
     */
    public void setValue(Object value) {
        mDatabase.set(mPath, value);
    }
}
