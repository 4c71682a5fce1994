// Replacement for Firebase's ValueEventListener: told the value at its path, or why it cannot be read.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
