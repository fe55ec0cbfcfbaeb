/*
 * Backs up and restores the app's Realm database on local storage, gated by a biometric check. A
 * button click records whether a backup or a restore was asked for. It then either starts the
 * biometric prompt or shows a toast, depending on the availability status found at creation. When
 * authentication succeeds, a backup writes a copy of the open Realm into a pentanote folder under
 * Downloads. A restore instead opens the system document picker, replaces the Realm file with the
 * picked document, and then ends the process. A banner ad is loaded for users who are not
 * subscribed, and screen and button events are sent to Firebase Analytics.
 */
package com.belnedor.penta.pentanote.backup.local;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.common.io.Files;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.belnedor.penta.pentanote.R;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executor;

import app.util.AppHelper;

public class LocalBackupActivity extends AppCompatActivity implements View.OnClickListener {

    private AppCompatButton backupButton, restoreButton;
    private ProgressBar progressBar;
    private Realm realm;
    private FirebaseAnalytics analytics;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Holds one of the codes listed above checkBiometricAvailability. It stays 0 if
     * canAuthenticate returns a code that none of the cases match; then showBiometricStatus
     * matches no case, so a click shows nothing and starts nothing.
     */
    private int biometricStatus = 0;

    /**
     * After any button click exactly one of these two flags is true, and the biometric success
     * callback reads them to choose between backup and restore.
     */
    private boolean backupRequested = false;
    private boolean restoreRequested = false;
    /**
     * Built only when biometrics are ready (status 1), so it stays null in every other status;
     * showBiometricStatus calls authenticate on it only in case 1.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    // Status: 1 ready, 2 no sensor, 3 not available, 4 nothing enrolled
    private void checkBiometricAvailability() {
        BiometricManager biometricManager;
        biometricManager = BiometricManager.from(this);
        // Called once, from setupViews. The result is not checked again, so enrolling a
        // fingerprint while this screen is open has no effect until the activity is created again.
        switch (biometricManager.canAuthenticate()) {

            case BiometricManager.BIOMETRIC_SUCCESS:
                biometricStatus = 1;
                setupBiometricPrompt();
                break;

            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                biometricStatus = 3;
                break;

            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                biometricStatus = 4;
                break;

            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                biometricStatus = 2;
                break;
        }
    }

    private void setupAds() {
        // Subscribers get an invisible container that still takes up its space, and adView stays
        // null; onPause, onResume and onDestroy check for that null.
        if (AppHelper.isSubscribed(LocalBackupActivity.this)) {
            findViewById(R.id.ad_view_local_backup_container).setVisibility(View.INVISIBLE);
        } else {
            setupBannerAd();
        }
    }

    private void requestStoragePermissions() {
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {

                        // A permanently denied permission only produces a toast, and only below
                        // Android 11; on newer versions the report is ignored here.
                        if (report.isAnyPermissionPermanentlyDenied() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            Toast.makeText(LocalBackupActivity.this, "You have to give permission to perform backup", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(@NonNull List<PermissionRequest> permissions, @NonNull PermissionToken token) {
                        // Continuing the request shows the system permission dialog again without
                        // a custom explanation.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void createBackup() {

        // Every step, including the view updates and toasts, runs inside a Realm transaction on
        // the calling thread. When this is reached from the biometric callback, that is the main
        // thread.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                progressBar.setVisibility(View.VISIBLE);
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/pentanote");

                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(LocalBackupActivity.this, "Error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The name uses seconds since the epoch, so two backups made in the same second
                // get the same pentanote_backup_<seconds>.realm name. The older file is deleted
                // first so that the copy writes to a free path.
                long unixTime = System.currentTimeMillis() / 1000L;
                File backupFile = new File(directory, "pentanote_backup_" + unixTime + ".realm");

                if (backupFile.exists()) {
                    backupFile.delete();
                }
                realm.writeCopyTo(backupFile);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.snack_backup_complete) + " " + backupFile.getPath(), Toast.LENGTH_SHORT).show();
                logEvent("local_create_backup_btn", "LocalCreateBackupBtn");
            }
        });
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The picker accepts any file type, and its result comes back to onActivityResult under
        // request code 100.
        startActivityForResult(intent, 100);
    }

    private void showBiometricStatus() {

        switch (biometricStatus) {
            case 1:
                // Only this case starts authentication; the backup or restore then runs from
                // onAuthenticationSucceeded.
                biometricPrompt.authenticate(promptInfo);
                break;

            case 2:
                Toast.makeText(this, getResources().getString(R.string.warning_biometric_no_sensor_available), Toast.LENGTH_SHORT).show();
                break;

            case 3:
                Toast.makeText(this, getResources().getString(R.string.warning_biometric_not_available), Toast.LENGTH_SHORT).show();
                break;

            case 4:
                Toast.makeText(this, getResources().getString(R.string.warning_biometric_fingerprint_not_registered), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Pixels are divided by the density to get dp. For example, 1080 px / 2.75 = 392 dp.
        float density = outMetrics.density;
        float adWidth = adContainer.getWidth();

        // The container reports zero width until it has been laid out, and in that case the full
        // screen width in pixels is used instead.
        if (adWidth == 0) {
            adWidth = outMetrics.widthPixels;
        }

        int adWidthDp = (int) (adWidth / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
    }

    /**
     * Copies until read returns -1, writing only the bytes each read returned, so a 2500-byte
     * stream goes out as 1024, 1024 and 452 bytes. The output file is created or truncated and is
     * closed here. The input stream stays open and belongs to the caller.
     */
    public void copyStream(InputStream input, File destFile) throws IOException {
        try (OutputStream output = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        }
    }

    public void copyUriToFile(Uri uri, File destFile) throws IOException {
        // The try block closes the resolver's stream after the copy, including when copyStream
        // throws.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            // A null stream copies nothing and throws nothing, so no file is written.
            if (input != null) {
                copyStream(input, destFile);
            }
        }
    }

    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    private void loadBannerAd() {
        // Each call makes a new AdView and empties the container first, so the container never
        // holds more than one banner.
        adView = new AdView(LocalBackupActivity.this);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void setupViews() {
        backupButton = findViewById(R.id.btn_local_backup_now);
        restoreButton = findViewById(R.id.btn_local_restore_now);
        progressBar = findViewById(R.id.progress_bar_local_backup);
        analytics = FirebaseAnalytics.getInstance(LocalBackupActivity.this);
        realm = Realm.getDefaultInstance();
        checkBiometricAvailability();
        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        AppHelper.setBarColors(LocalBackupActivity.this ,true);
        logEvent("view_local_backup_activity", "ViewLocalBackupActivity");
    }

    private void setupToolbar() {
        Toolbar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(getResources().getString(R.string.nav_menu_local_backup));
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
        AppHelper.setBarColors(LocalBackupActivity.this, true);
    }

    private void setupBannerAd() {
        adContainer = findViewById(R.id.ad_view_local_backup_container);
        // Posting delays loading until after the container has had a chance to be laid out, so
        // getAdSize can usually read its real width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    private void showRestoreCompleteDialog() {
        // The dialog is not cancelable and ignores outside touches, so OK is its only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(LocalBackupActivity.this, R.style.DialogTheme)
                .setMessage(getResources().getString(R.string.snack_bar_restore_backup)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // OK kills the app's own process, and the open Realm in this activity is
                        // never used again. The restored file is read the next time the app starts
                        // and opens Realm.
                        int pid = android.os.Process.myPid();

                        android.os.Process.killProcess(pid);
                        System.exit(1);
                    }
                });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The restore event is logged when the dialog is shown, not when OK is pressed.
        logEvent("local_restore_backup_btn", "LocalRestoreBackupBtn");
    }

    private void setupBiometricPrompt() {

        // The main executor runs the callbacks on the main thread, where createBackup and
        // openDocumentPicker update views and start an activity.
        Executor executor = ContextCompat.getMainExecutor(LocalBackupActivity.this);
        biometricPrompt = new BiometricPrompt(LocalBackupActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            // Errors and failed attempts only reach the base class and leave both flags as they
            // are, so a later success in the same prompt still runs the requested action.
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                if (backupRequested) {
                    createBackup();

                } else if(restoreRequested) {
                    openDocumentPicker();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder().
                setTitle(getResources().getString(R.string.title_biometric_dialog))
                .setNegativeButtonText(getResources().getString(R.string.btn_negative_biometric_dialog)).build();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 comes from openDocumentPicker. A cancelled picker returns another
        // result code and changes nothing.
        if (requestCode == 100 && resultCode == RESULT_OK) {

            if (data != null) {

                // The picked document is copied next to the live Realm file and replaces it only
                // once the whole copy is written, so a failed read leaves the notes.
                File destFile = new File(realm.getPath());
                // The temporary file sits in the same directory as the database, so Files.move can
                // usually rename it in place.
                File restoreFile = new File(destFile.getPath() + ".restore");
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    // If the resolver returns no stream, nothing is written and Files.move then
                    // fails on the missing source file, which lands in the catch block.
                    copyUriToFile(data.getData(), restoreFile);
                    Files.move(restoreFile, destFile);
                    progressBar.setVisibility(View.GONE);
                    showRestoreCompleteDialog();

                } catch (IOException e) {
                    // The partial temporary file is removed and the progress bar is hidden before
                    // the failure toast.
                    restoreFile.delete();
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_bk_restore_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_local_backup_now:
                // Both flags are set on every click, so the last button pressed decides what a
                // later authentication success does.
                backupRequested = true;
                restoreRequested = false;
                showBiometricStatus();
                break;

            case R.id.btn_local_restore_now:
                backupRequested = false;
                restoreRequested = true;
                showBiometricStatus();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_backup);
        setupToolbar();
        // setupViews must run before anything logs an event or uses realm, because it creates
        // analytics and opens the default Realm instance.
        setupViews();
        setupAds();
        requestStoragePermissions();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, but only Home finishes the activity.
        return true;
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }
}
