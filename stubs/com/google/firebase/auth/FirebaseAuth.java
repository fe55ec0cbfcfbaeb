// Stand-in for Firebase Auth: signing in with any credential that carries an id token gives the
// one local account; signing out clears it. State is kept by LocalAccount.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.LocalAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new ArrayList<>();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        // Each call builds a new FirebaseUser, so two calls never return the same object, unlike
        // Firebase, which hands back its cached user.
        return LocalAccount.isSignedIn(LocalAccount.FIREBASE) ? new FirebaseUser() : null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null) {
            return Tasks.forException(new IllegalArgumentException("The credential has no id token."));
        }
        LocalAccount.setSignedIn(LocalAccount.FIREBASE, true);
        notifyListeners();
        // The id token is never checked, and the Task is already complete when returned, while
        // Firebase completes it later after a server round trip.
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        LocalAccount.setSignedIn(LocalAccount.FIREBASE, false);
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
        }
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
