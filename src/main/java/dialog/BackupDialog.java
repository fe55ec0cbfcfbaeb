/*
 * Checks the typed title and writes a copy of the open Realm into the cache directory. It then
 * uploads that file to Firebase Storage at folder plus file name, showing the progress bar while
 * the upload runs. On success the local copy is removed, a non-subscriber's credit is spent, the
 * view model is enabled and the sheet closes. On failure the copy is removed and the sheet stays
 * open for another try.
 */
package dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.storage.StorageReference;
import com.belnedor.penta.pentanote.R;

import io.realm.Realm;

import java.io.File;

import app.backup.ToggleViewModel;
import app.util.AppHelper;

/**
 * Asks for a title and uploads a copy of the notes store to the user's folder as
 * "<title>_<seconds>". Each backup spends one "rewardedAd" credit unless the user is subscribed;
 * the view model is then told, so the list reloads.
 */
public class BackupDialog extends BottomSheetDialog {

    private final Activity activity;
    private final ToggleViewModel viewModel;
    private final Realm realm;
    private final StorageReference storageRef;
    private final String folder;
    private final SharedPreferences rewardPrefs;
    private EditText titleInput;
    private ProgressBar progressBar;

    public BackupDialog(Activity activity, ToggleViewModel viewModel, Realm realm, StorageReference storageRef,
                        String folder, SharedPreferences rewardPrefs) {
        super(activity);
        this.activity = activity;
        this.viewModel = viewModel;
        this.realm = realm;
        this.storageRef = storageRef;
        this.folder = folder;
        this.rewardPrefs = rewardPrefs;
    }

    private void uploadBackup() {
        String title = titleInput.getText().toString().trim();
        // The list splits a name at "_", and "/" would make a folder of it.
        if (title.isEmpty() || title.contains("_") || title.contains("/")) {
            Toast.makeText(activity, activity.getResources().getString(R.string.toast_backup_title_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        // Seconds since the epoch make the suffix. For example, "Work" at 1234567 s gives
        // "Work_1234567", and splitting at "_" gives the title back.
        String fileName = title + "_" + System.currentTimeMillis() / 1000L;
        File copy = new File(activity.getCacheDir(), fileName);
        // Realm's writeCopyTo refuses an existing destination, so a leftover file of the same
        // name, such as the same title within one second, is removed first.
        if (copy.exists()) {
            copy.delete();
        }
        // The copy holds the store as it is at this moment; later edits are not part of this
        // backup.
        realm.writeCopyTo(copy);
        progressBar.setVisibility(View.VISIBLE);
        storageRef.child(folder + fileName).putFile(Uri.fromFile(copy))
                .addOnSuccessListener(snapshot -> {
                    copy.delete();
                    if (!AppHelper.isSubscribed(activity)) {
                        // The credit is spent only after a successful upload, so a failed upload
                        // costs nothing. Subscribers never spend credits.
                        rewardPrefs.edit().putInt("rewardedAd", rewardPrefs.getInt("rewardedAd", 0) - 1).apply();
                    }
                    viewModel.setEnabled(true);
                    Toast.makeText(activity, activity.getResources().getString(R.string.toast_backup_uploaded), Toast.LENGTH_SHORT).show();
                    dismiss();
                })
                .addOnFailureListener(e -> {
                    copy.delete();
                    // Only the progress bar is hidden; the typed title stays so the user can
                    // retry.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(activity, activity.getResources().getString(R.string.toast_backup_upload_failed), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_dialog);
        titleInput = findViewById(R.id.et_backup_title);
        progressBar = findViewById(R.id.progress_bar_backup_dialog);
        findViewById(R.id.card_backup_dialog).setOnClickListener(v -> uploadBackup());
    }
}
