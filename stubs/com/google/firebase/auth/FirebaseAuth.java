/*
 * Stand-in for Firebase Authentication, which no registry serves here: a plain sign-in service
 * with only the members LoginActivity calls. It signs in a credential made from a Google ID token,
 * taking the user's uid ("sub") and email from that token's claims, and fails a credential
 * without one. It checks no signature: there is no Firebase project behind it.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("email"));
            return Tasks.forResult(new AuthResult());
        } catch (Exception e) {
            currentUser = null;
            return Tasks.forException(new IllegalArgumentException("The credential holds no valid Google ID token", e));
        }
    }
}
