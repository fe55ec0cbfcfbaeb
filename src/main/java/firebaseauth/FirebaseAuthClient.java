/*
 * Wires Firebase and Google sign-in to one backup screen's lifecycle. init builds the Google
 * client and an auth listener bound to the given activity. start and stop add and remove that
 * listener, and signOut ends both sessions. init must run first, since the other three use the
 * fields it sets.
 */
package firebaseauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.backup.signin.BackupSignIn;

import auth.AuthClient;

/**
 * Watches the Firebase user while a backup screen is open: once there is none (after signOut or
 * otherwise), the screen is closed and the sign-in screen opened.
 */
public class FirebaseAuthClient implements AuthClient {

    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleSignInClient;
    private FirebaseAuth.AuthStateListener authStateListener;

    @Override
    public void init(Activity activity) {
        firebaseAuth = FirebaseAuth.getInstance();
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(activity, options);
        // The listener holds the activity passed to init, so one client serves one screen.
        // Firebase also calls it right after it is added, so start on a screen with no user closes
        // that screen at once.
        authStateListener = auth -> {
            if (auth.getCurrentUser() == null) {
                activity.startActivity(new Intent(activity, BackupSignIn.class));
                activity.finish();
            }
        };
    }

    @Override
    public void start() {
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void stop() {
        firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    public void signOut(Activity activity) {
        // BackupSignIn skips itself while this flag is set, so it goes with the account.
        activity.getSharedPreferences("PREFS_LOGIN", Context.MODE_PRIVATE).edit().clear().apply();
        // The prefs are cleared before this call because signing out fires the listener, which
        // opens BackupSignIn, and that screen must already find the flag gone.
        firebaseAuth.signOut();
        // This also clears the Google account that GoogleSignInProvider.isSignedIn checks, so both
        // of its conditions fail after signOut.
        googleSignInClient.signOut();
    }
}
