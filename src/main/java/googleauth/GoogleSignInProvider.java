/*
 * Checks and starts the Google sign-in that backups rest on. isSignedIn asks for the cached Google
 * account and the current Firebase user. startSignIn launches Google's sign-in screen, and the
 * caller's onActivityResult receives the result under requestCode.
 */
package googleauth;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.belnedor.penta.pentanote.R;

import auth.SignInProvider;

/**
 * Google sign-in for cloud backups. The account's id token is what BackupSignIn turns into the
 * Firebase user that owns the backup folder.
 */
public class GoogleSignInProvider implements SignInProvider {

    /**
     * Returns false if either is missing, for example when a Google account is still cached after
     * Firebase has signed out.
     */
    @Override
    public boolean isSignedIn(Context context) {
        // Both are needed: the Google account and the Firebase user made from it.
        return GoogleSignIn.getLastSignedInAccount(context) != null
                && FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    @Override
    public void startSignIn(Activity activity, int requestCode) {
        // These are the same options FirebaseAuthClient builds. Without requestIdToken the
        // returned account would carry no id token.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, options);
        activity.startActivityForResult(client.getSignInIntent(), requestCode);
    }
}
