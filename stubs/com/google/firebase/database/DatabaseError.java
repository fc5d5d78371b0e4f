package com.google.firebase.database;

/** Stand-in for Firebase's DatabaseError; the stand-in database never cancels a listener. */
public class DatabaseError {
    private DatabaseError() {
    }
}
