package com.google.firebase.auth;

/** Stand-in for Firebase Auth's TwitterAuthProvider: a credential from a Twitter token and secret. */
public class TwitterAuthProvider {
    public static final String PROVIDER_ID = "twitter.com";

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential(PROVIDER_ID, token, secret);
    }
}
