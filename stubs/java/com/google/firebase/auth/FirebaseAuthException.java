package com.google.firebase.auth;

/** Stand-in for Firebase Auth's FirebaseAuthException: a refused sign-in. */
public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
