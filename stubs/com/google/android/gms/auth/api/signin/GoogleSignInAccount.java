package com.google.android.gms.auth.api.signin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Stand-in for Google sign-in's GoogleSignInAccount: an account picked in the sign-in stand-in.
 * Its id is stable for an e-mail; its id token carries the account (id, e-mail, name) as a
 * base64url JSON payload, which the Firebase auth stand-in reads back.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.id = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", id);
        payload.addProperty("email", email);
        payload.addProperty("name", displayName);
        return Base64.getUrlEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }
}
