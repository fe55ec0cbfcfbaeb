/*
 * Owns one AppUpdateManager for the given activity and one install listener shared by start and
 * onDestroy. start registers the listener, then asks asynchronously for update info and, when a
 * flexible update is allowed, launches the update flow under UPDATE_REQUEST_CODE. Download
 * progress reaches the listener, which prompts for a restart once the state is DOWNLOADED.
 * onResume repeats that check for downloads that finished while the screen was away.
 */
package util;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.belnedor.penta.pentanote.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Checks the app store for a newer version of the app when the screen starts and offers it as a
 * flexible update: it downloads while the app stays in use, and once downloaded a snackbar asks
 * to restart into it (also on a later resume). The activity hands on every result and its
 * resume and destroy calls; only UPDATE_REQUEST_CODE is its own.
 */
public class ActivityResultHelper {

    public static final int UPDATE_REQUEST_CODE = 1500;
    private static final String TAG = "ActivityResultHelper";

    private final Activity activity;
    private final AppUpdateManager appUpdateManager;
    /**
     * Kept in a field so that the same instance can be unregistered in onDestroy.
     */
    private final InstallStateUpdatedListener installListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showRestartPrompt();
            }
        }
    };

    public ActivityResultHelper(Activity activity) {
        this.activity = activity;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public void start() {
        appUpdateManager.registerListener(installListener);
        // The info arrives later on a success callback; a failed lookup has no listener and so
        // offers nothing this time.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startUpdate(info);
            }
        });
    }

    private void startUpdate(AppUpdateInfo info) {
        try {
            // Opens the store's update screen for a result; the outcome comes back through the
            // activity to onActivityResult under this code.
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            Log.w(TAG, "update flow could not start", e);
        }
    }

    /**
     * Indefinite length keeps the prompt up until it is acted on; its action calls completeUpdate,
     * which installs the downloaded update and restarts the app.
     */
    private void showRestartPrompt() {
        Snackbar.make(activity.findViewById(android.R.id.content),
                        activity.getResources().getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE)
                .setAction(activity.getResources().getString(R.string.update_restart), v -> appUpdateManager.completeUpdate())
                .show();
    }

    /** A declined or failed update is only logged: the next start offers it again. */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == UPDATE_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "update flow ended with result " + resultCode);
        }
    }

    public void onResume() {
        // Same check as the install listener, for a download that completed while that listener's
        // prompt never reached the user.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                showRestartPrompt();
            }
        });
    }

    public void onDestroy() {
        appUpdateManager.unregisterListener(installListener);
    }
}
