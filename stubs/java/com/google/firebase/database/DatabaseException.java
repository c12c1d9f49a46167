package com.google.firebase.database;

/** Stand-in for Firebase Realtime Database's DatabaseException: a value that can't be mapped. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
