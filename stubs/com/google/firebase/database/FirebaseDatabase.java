package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry serves here. Keeps what the app writes in this process, under its slash-separated path.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Map<String, Object> values = new LinkedHashMap<>();
    long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
