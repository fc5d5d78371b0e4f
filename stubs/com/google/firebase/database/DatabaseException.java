package com.google.firebase.database;

/** Stand-in for Firebase's DatabaseException: a value that can't be stored or read as asked. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
