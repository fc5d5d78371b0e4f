package com.google.firebase.auth;

/** Stand-in for Firebase's AuthCredential: the Google account that an id token names. */
public class AuthCredential {
    final String googleId;
    final String email;
    final String name;

    AuthCredential(String googleId, String email, String name) {
        this.googleId = googleId;
        this.email = email;
        this.name = name;
    }

    boolean isValid() {
        return googleId != null;
    }
}
