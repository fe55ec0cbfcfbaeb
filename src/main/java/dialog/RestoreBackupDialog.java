/*
 * Restores one backup file. It downloads the file into the cache, copies it over the file at the
 * open Realm's path, and then makes the user restart through a dialog that cannot be cancelled. A
 * failed download or copy hides the progress bar, shows a toast and leaves the sheet open.
 */
package dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.io.Files;
import com.google.firebase.storage.StorageReference;
import com.belnedor.penta.pentanote.R;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

/**
 * Asks before restoring one cloud backup. The backup is downloaded first and only then written
 * over the notes store; the app is ended afterwards so that the next start opens the restored
 * store, as the local restore does.
 */
public class RestoreBackupDialog extends BottomSheetDialog {

    private final Activity activity;
    private final Realm realm;
    private final StorageReference storageRef;
    private final String userPrefix;
    private final String fileName;
    private ProgressBar progressBar;

    public RestoreBackupDialog(Activity activity, Realm realm, StorageReference storageRef, String userPrefix,
                               String fileName) {
        super(activity);
        this.activity = activity;
        this.realm = realm;
        this.storageRef = storageRef;
        this.userPrefix = userPrefix;
        this.fileName = fileName;
    }

    private void restoreBackup() {
        // The download goes to a cache file with the same name as the remote backup.
        File download = new File(activity.getCacheDir(), fileName);
        progressBar.setVisibility(View.VISIBLE);
        storageRef.child(userPrefix + fileName).getFile(download)
                .addOnSuccessListener(snapshot -> {
                    try {
                        // The store file is overwritten only after the download has finished;
                        // Guava's Files.copy replaces the target's contents.
                        Files.copy(download, new File(realm.getPath()));
                        dismiss();
                        showRestartDialog();
                    } catch (IOException e) {
                        showFailure();
                    }
                    // The downloaded file is removed whether the copy worked or not.
                    download.delete();
                })
                .addOnFailureListener(e -> showFailure());
    }

    private void showFailure() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(activity, activity.getResources().getString(R.string.toast_bk_restore_failed), Toast.LENGTH_SHORT).show();
    }

    private void showRestartDialog() {
        new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setMessage(activity.getResources().getString(R.string.snack_bar_restore_backup))
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    // Ending the process drops every open Realm instance, so the next start opens
                    // the restored file.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_backup_dialog);
        progressBar = findViewById(R.id.progress_bar_restore_dialog);
        TextView nameView = findViewById(R.id.tv_restore_backup_name);
        // Names are "<title>_<seconds>" and titles may not contain "_", so the first part is the
        // title. For example, "Work_1234567" shows "Work".
        nameView.setText(fileName.split("_")[0]);
        findViewById(R.id.card_restore_backup_yes).setOnClickListener(v -> restoreBackup());
        findViewById(R.id.card_restore_backup_no).setOnClickListener(v -> dismiss());
    }
}
