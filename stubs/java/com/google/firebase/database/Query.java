// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database;

/** A location, optionally narrowed by orderByChild(key).equalTo(value). */
public class Query {
    final String path;
    final String orderBy;
    final String equalTo;

    Query(String path, String orderBy, String equalTo) {
        this.path = String.join("/", Db.split(path));
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        // A second orderByChild just replaces the key here; Firebase throws when orderBy calls are
        // combined.
        return new Query(path, key, equalTo);
    }

    /** Only children whose child orderBy equals value (needs orderByChild). */
    public Query equalTo(String value) {
        // A second equalTo just replaces the value here; Firebase throws when one was already set.
        return new Query(path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Db.once(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Db.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Db.unlisten(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        Db.unlisten(this, listener, true);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    String spec() {
        return path + "|" + orderBy + "|" + equalTo;
    }
}
