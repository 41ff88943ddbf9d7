// Stand-in for Firebase's com.google.firebase.database.ValueEventListener (not served by any
// registry here): receives the data at a location, or the error that prevented reading it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
