package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.PerApp;

/**
 * Stand-in for Firebase Authentication, a sign-in service that can't be reached here. It keeps,
 * for the running app, the signed-in user and the Google accounts bound to users (the server's
 * part). Anonymous sign-in keeps the current anonymous user or makes a new one; sign-in with a
 * Google credential gives the user bound to that account, made on its first use.
 */
public class FirebaseAuth {
    final Map<String, FirebaseUser> usersByGoogleId = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return PerApp.get(FirebaseAuth.class, FirebaseAuth::new);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || currentUser.googleId != null) {
            currentUser = new FirebaseUser(this, UUID.randomUUID().toString());
        }
        return succeeded();
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!credential.isValid()) {
            return failed(new IllegalArgumentException("The credential is malformed"));
        }
        FirebaseUser user = usersByGoogleId.get(credential.googleId);
        if (user == null) {
            user = new FirebaseUser(this, UUID.randomUUID().toString());
            user.bind(credential);
        }
        currentUser = user;
        return succeeded();
    }

    static Task<AuthResult> succeeded() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult());
        return source.getTask();
    }

    static Task<AuthResult> failed(Exception exception) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(exception);
        return source.getTask();
    }
}
