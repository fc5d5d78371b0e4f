package com.google.firebase.auth;

/** Stand-in for Firebase's AuthResult: the user that a sign-in or link gave. */
public class AuthResult {
    final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
