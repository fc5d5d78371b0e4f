/*
 * Silent sign-in answers at once from the kept account and fails with IllegalStateException, where
 * Play services gives an ApiException.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Stand-in for Google sign-in's GoogleSignInClient (see GoogleSignIn for the picker's answer). */
public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(activity.getPackageName());
    }

    public Task<Void> signOut() {
        GoogleSignIn.state().lastAccount = null;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** The account signed in last, or a failed task when there is none. */
    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = GoogleSignIn.state().lastAccount;
        if (account == null) {
            source.setException(new IllegalStateException("Sign in required"));
        } else {
            source.setResult(account);
        }
        return source.getTask();
    }
}
