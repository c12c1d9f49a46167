package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's FirebaseUser: a signed-in account with a uid that stays the same
 * for the same provider and token.
 */
public class FirebaseUser {
    private final String uid;
    private final String providerId;

    FirebaseUser(String uid, String providerId) {
        this.uid = uid;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getProviderId() {
        return providerId;
    }
}
