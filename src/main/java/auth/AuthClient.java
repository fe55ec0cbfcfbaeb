/*
 * Declares only the calls. What each one does, and on which thread, is left to the class that
 * implements it.
 */
package auth;

import android.app.Activity;

/**
 * Keeps a screen that needs a signed-in user in step with the sign-in state: init before use,
 * start and stop around the screen's life, signOut to leave the account.
 */
public interface AuthClient {

    void init(Activity activity);

    void start();

    void stop();

    void signOut(Activity activity);
}
