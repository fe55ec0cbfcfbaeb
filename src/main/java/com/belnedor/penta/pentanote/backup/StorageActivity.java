/*
 * Shows the signed-in user's cloud backups and gates new backups behind a rewarded-ad credit
 * count. onCreate sets up analytics, the toolbar and the views in that order. It then lists the
 * files under the user's Firebase Storage folder into a list shared with BackupAdapter, and
 * finally shows or hides ads by subscription state. A backup tap opens BackupDialog when the
 * stored credit is positive or ads are off; otherwise it offers a rewarded ad whose reward adds to
 * that credit. When a ToggleViewModel flag turns true, the list and the count reload, and
 * onDestroy releases the Realm instance and auth client opened in initViews.
 */
package com.belnedor.penta.pentanote.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.belnedor.penta.pentanote.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import auth.AuthClient;

import app.backup.BackupAdapter;
import app.backup.ToggleViewModel;

import dialog.BackupDialog;

import firebaseauth.FirebaseAuthClient;

import model.BackupItem;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class StorageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by updateAdVisibility from the subscription state; when true, onBackupNowClicked skips
     * the reward-credit check.
     */
    private boolean adsDisabled = false;
    private ToggleViewModel viewModel;
    private FirebaseAnalytics analytics;
    private CardView watchAdCard;
    private TextView totalBackupsText, rewardCountText;
    private ProgressBar progressBar;
    private Button backupButton;
    /**
     * Holds at most one loaded rewarded ad; null means none is ready, and loadRewardedAd only
     * requests a new one while it is null.
     */
    private RewardedAd rewardedAd;
    private AdView bannerAd;
    /**
     * The same list instance is handed to BackupAdapter, so loadBackupList refills it in place
     * rather than reassigning it.
     */
    private List<BackupItem> backups;
    private FrameLayout adContainer;
    private StorageReference storageReference;
    private Realm realm;
    private AuthClient backupManager;
    /**
     * Preferences file whose "rewardedAd" int counts earned backup credits.
     */
    private SharedPreferences prefs;
    private BackupAdapter backupAdapter;
    /**
     * Stays empty unless a signed-in user is found in initViews; loadBackupList treats empty as an
     * error and stops.
     */
    private String storageFolder = "";
    /**
     * Never reassigned, so passing it gives the dialog layout's own text and passing its negation
     * gives the custom string.
     */
    private boolean useDefaultAdText = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context before the superclass attaches it, so this activity's
        // resources resolve through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
        Log.d("StorageActivity", "attachBaseContext: starting");
    }

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar_main_backup);
        toolbar.setTitle(getResources().getString(R.string.title_backup_bar));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);

        // These views are bound here, not in initViews, because initViews calls refreshRewardCount
        // and updateAdVisibility reads watchAdCard, so both need them already set.
        watchAdCard = findViewById(R.id.cardWatchAd);
        watchAdCard.setOnClickListener(this);
        rewardCountText = findViewById(R.id.tv_backup_left);

        AppHelper.setBarColors(this, true);
    }

    private void initViews() {
        viewModel = new ViewModelProvider(this).get(ToggleViewModel.class);
        final TextView accountText = findViewById(R.id.tv_account_backup);
        totalBackupsText = findViewById(R.id.tv_total_backups);
        backupButton = findViewById(R.id.btn_backup_now);
        progressBar = findViewById(R.id.progress_bar_list_backups);
        prefs = getSharedPreferences("PREFS_REWARDED_AD", MODE_PRIVATE);
        final RecyclerView backupList = findViewById(R.id.listbackups);
        backupList.setHasFixedSize(false);
        backupList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        backupList.setLayoutManager(new LinearLayoutManager(this));
        backups = new ArrayList<>();
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Opened here and closed in onDestroy; the same instance is passed to BackupAdapter and
        // BackupDialog.
        realm = Realm.getDefaultInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        // Started here and stopped in onDestroy; the sign-out menu action also goes through it.
        backupManager = new FirebaseAuthClient();
        backupManager.init(this);
        backupManager.start();
        final FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
            accountText.setText(user.getEmail());
            // Per-user folder path, e.g. a uid of abc123 yields pentanote_abc123/.
            storageFolder = "pentanote_" + user.getUid() + "/";
        } else {
            accountText.setText("");
        }
        // Stays visible until loadBackupList hides it, whether on success, failure, no network or
        // an empty folder path.
        progressBar.setVisibility(View.VISIBLE);
        backupButton.setOnClickListener(this);
        // analytics must already be set here, which is why onCreate calls logScreenView before
        // initViews.
        backupList.setAdapter(backupAdapter = new BackupAdapter(this, backups, storageReference, realm, totalBackupsText, storageFolder, analytics));
        refreshRewardCount();
        observeBackups();
    }

    private void setupAds() {
        loadRewardedAd();
        adContainer = findViewById(R.id.ad_view_backup_container);
        // Posted to the container's queue so the banner is built after the current layout pass,
        // letting getBannerAdSize read a measured width.
        adContainer.post(this::loadBannerAd);
    }

    private void updateAdVisibility() {
        // Subscribers get the ad card and banner container hidden with INVISIBLE, which keeps
        // their layout space, and no ads are loaded.
        if (AppHelper.isSubscribed(this)) {
            adsDisabled = true;
            watchAdCard.setVisibility(View.INVISIBLE);
            final FrameLayout adContainer = findViewById(R.id.ad_view_backup_container);
            adContainer.setVisibility(View.INVISIBLE);
        } else {
            adsDisabled = false;
            watchAdCard.setVisibility(View.VISIBLE);
            setupAds();
        }
    }

    private void observeBackups() {
        viewModel.getEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled) {
                // Only a true value reloads the list and credit count; false changes are ignored.
                if (enabled) {
                    loadBackupList();
                    refreshRewardCount();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_backup);
        // Order matters: logScreenView creates analytics used by logEvent and the adapter, and
        // setupToolbar binds the views that initViews and updateAdVisibility touch.
        logScreenView();
        setupToolbar();
        initViews();
        loadBackupList();
        updateAdVisibility();
    }

    // Check if the device has an active data connection
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    @Override
    public void onClick(View v) {
        // When offline, both known buttons fall through to the no-connection toast; any other view
        // returns without it.
        if (v.getId() == R.id.btn_backup_now) {
            if (isNetworkAvailable()) {
                onBackupNowClicked();
                logEvent("backup_note_btn", "backupNoteNow");
                return;
            }

        } else if (v.getId() == R.id.cardWatchAd) {
            if (isNetworkAvailable()) {
                showWatchAdDialog(useDefaultAdText);
                logEvent("card_watch_ad", "WatchAdCard");
                return;
            }
        } else return;
        Toast.makeText(this, getResources().getString(R.string.toast_warning_no_internet_connection), Toast.LENGTH_SHORT).show();
    }

    /**
     * btnId goes under the btn_id key of the event parameters; analytics must be initialised
     * first.
     */
    private void logEvent(String btnId, final String eventName) {
        final Bundle param = new Bundle();
        param.putString("btn_id", btnId);
        analytics.logEvent(eventName, param);
    }

    private void onBackupNowClicked() {
        // Example: 0 credits and not subscribed opens the ad dialog with the custom text; 2
        // credits, or any subscribed user, opens BackupDialog instead.
        if (prefs.getInt("rewardedAd", 0) <= 0 && !adsDisabled)
            showWatchAdDialog(!useDefaultAdText);
        else
            new BackupDialog(this, viewModel, realm, storageReference, storageFolder, prefs).show();
    }


    private void showWatchAdDialog(boolean defaultText) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.watch_ad_dialog, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);


        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        final ImageView closeButton = dialogView.findViewById(R.id.btn_close_watch_ad);
        final Button watchButton = dialogView.findViewById(R.id.popup_watch_ad_button);
        final TextView textView = dialogView.findViewById(R.id.tv_watch_ad);
        if (!defaultText)
            textView.setText(getResources().getString(R.string.tv_watch_ad_custom));

        // Both buttons dismiss the same dialog; only the watch button goes on to show the ad.
        closeButton.setOnClickListener(v -> dismissDialog(alertDialog, v));
        watchButton.setOnClickListener(v -> onWatchAdConfirmed(alertDialog, v));

        alertDialog.show();
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();// Close the dialog
    }

    private void onWatchAdConfirmed(AlertDialog dialog, View view) {
        dialog.dismiss();// Close the dialog
        showRewardedAd();
        logEvent("btn_watch_ad", "WatchAdOpen");
    }

    private void showRewardedAd() {
        // With no ad loaded, the tap does nothing beyond closing the dialog.
        if (rewardedAd == null) return;
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // Cleared before reloading because loadRewardedAd returns early while a reference
                // is still held.
                rewardedAd = null;
                loadRewardedAd();// Reload a new ad
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                // Drops the failed ad so the next loadRewardedAd call can request a new one.
                rewardedAd = null;
            }
        });
        rewardedAd.show(this, new OnUserEarnedRewardListener() {
            @Override 
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // Adds to the stored credit, e.g. 1 stored plus an amount of 2 saves and shows 3.
                final int rewardAmount = rewardItem.getAmount();
                final int prevRewardedAmount = prefs.getInt("rewardedAd", 0);
                saveRewardCount(prevRewardedAmount + rewardAmount);
            }
        });
    }

    private void loadRewardedAd() {
        // Avoids replacing an ad that is loaded but not yet shown.
        if (rewardedAd != null) return;
        final AdRequest adRequest = new AdRequest.Builder().build();
        // The callback runs later; until onAdLoaded fires, rewardedAd stays null and
        // showRewardedAd ignores taps.
        RewardedAd.load(this, getResources().getString(R.string.video_ad_id), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                super.onAdLoaded(ad);
                rewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                rewardedAd = null;
            }
        });
    }

    //Load banner ad
    private void loadBannerAd() {
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getResources().getString(R.string.banner_ad_id));

        // Clears any earlier banner so repeated loads do not stack ad views in the container.
        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        // The size is set after the view is attached and before loadAd, as the banner needs a size
        // to load.
        final AdSize adSize = getBannerAdSize();
        bannerAd.setAdSize(adSize);

        final AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    // Get the ad size for the current device
    private AdSize getBannerAdSize() {
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final float widthPixels = outMetrics.widthPixels;
        final float density = outMetrics.density;

        float adWidth = adContainer.getWidth();

        // If ad container width is not yet set, use full device width as fallback
        if (adWidth == 0) {adWidth = widthPixels;}
        // Converts pixels to dp, e.g. 1080 px at density 2.75 gives 392 after the int cast
        // truncates.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidth / density));
    }

    //Log screen views
    private void logScreenView() {
        // Creates analytics first, because every later logEvent call and the adapter rely on it.
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("view_storage_activity","ViewStorageActivity");
    }

    private void saveRewardCount(int rewardCount) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("rewardedAd", rewardCount);
        // apply writes asynchronously, so the label below is set from the passed value rather than
        // re-read from prefs.
        editor.apply();
        // Locale.US keeps ASCII digits whatever locale the wrapped context uses.
        rewardCountText.setText(String.format(Locale.US, "%1$d", rewardCount));
    }

    private void refreshRewardCount() {
        // A missing key reads as 0.
        final int rewardCount = prefs.getInt("rewardedAd", 0);
        rewardCountText.setText(String.format(Locale.US, "%1$d", rewardCount));
    }

    private void loadBackupList() {
        // Each early exit hides the progress bar and shows a toast, leaving the current list
        // untouched.
        if (!isNetworkAvailable()) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, getResources().getString(R.string.toast_warning_no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty folder path means no user was signed in when initViews ran.
        if (storageFolder == null || storageFolder.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, getResources().getString(R.string.ref_failed_retrieve_backup_list), Toast.LENGTH_SHORT).show();
            return;
        }

        // listAll returns the folder's files as items; nested folders come back as prefixes and
        // are not added.
        storageReference.child(storageFolder)
                .listAll()
                .addOnSuccessListener(result -> {
                    // Refills the adapter's list in place so the adapter sees the new entries
                    // after notifyDataSetChanged.
                    if (!backups.isEmpty())
                        backups.clear();
                    for (final StorageReference item : result.getItems())
                        backups.add(new BackupItem(item.getName()));
                    // Reverses the order listAll returned, so the last listed name shows first.
                    Collections.reverse(backups);
                    backupAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    // Shows the number of listed items, which is 0 for an empty folder.
                    totalBackupsText.setText(String.valueOf(backups.size()));
                })
                .addOnFailureListener(e -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(StorageActivity.this, getResources().getString(R.string.ref_failed_retrieve_backup_list), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu_backup, menu);
        return true;
    }

    private void showSignOutDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        // OK hands sign-out to the auth client; cancel just closes the dialog.
        dialogBuilder.setMessage(getResources().getString(R.string.dialog_signout))
                .setPositiveButton(getResources().getString(R.string.dialog_btn_ok_restore), (dialog, which) -> backupManager.signOut(StorageActivity.this))
                .setNegativeButton(getResources().getString(R.string.dialog_btn_cancel_restore), (dialog, which) -> dialog.dismiss());
        dialogBuilder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so the event counts as handled even when no branch matched.
        if (item.getItemId() == R.id.signout_backup)
            showSignOutDialog();
        else if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    @Override
    protected void onPause() {
        // bannerAd stays null until a non-subscriber's posted banner load runs, hence the null
        // checks in all three lifecycle hooks.
        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) bannerAd.destroy();
        // Releases the Realm and auth client opened in initViews before the superclass tears down.
        realm.close();
        backups.clear();
        backupManager.stop();
        super.onDestroy();
    }
}
