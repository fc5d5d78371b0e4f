package com.google.firebase.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for Firebase's GoogleAuthProvider: reads the account out of an id token that the
 * Google sign-in stand-in issued (a base64url JSON payload); any other token gives a credential
 * that sign-in and linking refuse.
 */
public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        try {
            JsonObject payload = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(idToken), StandardCharsets.UTF_8)).getAsJsonObject();
            return new AuthCredential(payload.get("sub").getAsString(), text(payload, "email"), text(payload, "name"));
        } catch (RuntimeException e) {
            return new AuthCredential(null, null, null);
        }
    }

    private static String text(JsonObject payload, String name) {
        return payload.has(name) && !payload.get(name).isJsonNull() ? payload.get(name).getAsString() : null;
    }
}
