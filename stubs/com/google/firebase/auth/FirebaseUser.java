/*
 * Binds a Google account into its FirebaseAuth's shared map; an account held by another user fails
 * with IllegalStateException, where Firebase gives FirebaseAuthUserCollisionException.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/** Stand-in for Firebase's FirebaseUser: anonymous until a Google account is bound to it. */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    String googleId;
    private String email;
    private String displayName;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    /** Binds the Google account to this user; fails when it is bound to another user already. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (auth) {
            if (!credential.isValid()) {
                return FirebaseAuth.failed(new IllegalArgumentException("The credential is malformed"));
            }
            FirebaseUser owner = auth.usersByGoogleId.get(credential.googleId);
            if (owner != null && owner != this) {
                return FirebaseAuth.failed(new IllegalStateException("This credential is already associated with a different user account."));
            }
            bind(credential);
            return FirebaseAuth.succeeded();
        }
    }

    synchronized void bind(AuthCredential credential) {
        googleId = credential.googleId;
        email = credential.email;
        displayName = credential.name;
        auth.usersByGoogleId.put(googleId, this);
    }
}
