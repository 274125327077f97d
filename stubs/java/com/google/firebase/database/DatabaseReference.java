// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        // There is no key check here. Firebase throws DatabaseException for a path containing . #
        // $ [ or ].
        return new DatabaseReference(path + "/" + pathString);
    }

    /** Writes a String, number, Boolean, Map or bean here; null removes the node. */
    public void setValue(Object value) {
        Db.write(path, value);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** Last path segment; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
