/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase.java for why): the
 * data a query matched (null when nothing did).
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
