package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a path in the kept tree.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /** A child under a new key that sorts after the ones pushed before it. */
    public DatabaseReference push() {
        // Keys are -00000000, -00000001 and so on, not Firebase's time-based push IDs.
        synchronized (database) {
            return child(String.format("-%08d", database.pushCount++));
        }
    }

    public void setValue(Object value) {
        synchronized (database) {
            database.values.put(path, value);
        }
    }
}
