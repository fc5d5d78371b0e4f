package com.google.firebase.auth;

/** Stand-in for Firebase's AuthResult: what a successful sign-in or link gives. */
public class AuthResult {
    AuthResult() {
    }
}
