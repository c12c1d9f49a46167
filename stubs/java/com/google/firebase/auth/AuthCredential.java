package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthCredential (Firebase is not served here): the provider and
 * the token(s) it handed over. FirebaseAuth.signInWithCredential turns it into a user.
 */
public class AuthCredential {
    final String provider;
    final String token;
    final String secret;

    AuthCredential(String provider, String token, String secret) {
        this.provider = provider;
        this.token = token;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }
}
