package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import standin.PerApp;

/**
 * Stand-in for Google sign-in, a service that can't be reached here. There is no picker screen:
 * whoever plays the player's part answers the sign-in intent (startActivityForResult) with a
 * result intent carrying the extras "email" (the chosen account) and "display_name" (optional).
 * A null result or one without "email" is a cancelled picker. The account signed in last is kept
 * for the running app until signOut.
 */
public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    static GoogleSignIn state() {
        return PerApp.get(GoogleSignIn.class, GoogleSignIn::new);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return state().lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null || email.isEmpty()) {
            source.setException(new IllegalStateException("Sign-in cancelled"));
        } else {
            GoogleSignInAccount account = new GoogleSignInAccount(email, data.getStringExtra("display_name"));
            state().lastAccount = account;
            source.setResult(account);
        }
        return source.getTask();
    }
}
