/*
 * Declares two calls: a check a caller can make before a backup, and a start whose outcome arrives
 * later through the activity.
 */
package auth;

import android.app.Activity;
import android.content.Context;

/**
 * Starts the account sign-in for cloud backups and tells whether a user is signed in.
 */
public interface SignInProvider {

    boolean isSignedIn(Context context);

    /**
     * Opens the sign-in screen; its result comes back to the activity's onActivityResult under
     * requestCode.
     */
    void startSignIn(Activity activity, int requestCode);
}
