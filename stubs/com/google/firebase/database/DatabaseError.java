/*
 * Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase.java for why).
 * The in-memory store never cancels a listener, so none is ever made.
 */
package com.google.firebase.database;

public class DatabaseError {
}
