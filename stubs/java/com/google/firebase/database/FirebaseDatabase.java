// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /**
     * Stand-in only: replaces the whole tree with the given JSON object and drops every
     * registered listener (events already posted for them are discarded too).
     */
    public static void load(String json) {
        Db.load(json);
    }
}
