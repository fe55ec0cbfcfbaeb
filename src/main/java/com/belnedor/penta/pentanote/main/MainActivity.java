/*
 * Runs the main notes screen: it shows the live Realm list of notes that are not trashed and not
 * tied to a calendar day, in list or two-column grid form, with a color filter, a hide toggle,
 * speech-to-note, a drawer of other screens and a biometric lock toggle per note. onCreate wires
 * everything in a fixed order: preferences, views, speech intent, biometric check, the Realm query
 * and adapter, then the consent request that starts ads when allowed, and finally any widget
 * request in the launch intent. Preferences keep the grid, hide, color and lock state across
 * launches. The fields pinNoteId and pinPosition carry a lock request from the adapter or the
 * calendar view model through the biometric prompt to its success callback. The adapter is
 * detached in onStop and reattached in onResume, and the Realm instance opened during setup is
 * closed in onDestroy.
 */
package com.belnedor.penta.pentanote.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.backup.local.LocalBackupActivity;
import com.belnedor.penta.pentanote.backup.signin.BackupSignIn;
import com.belnedor.penta.pentanote.editor.checklist.CheckListActivity;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.feedback.BugReportActivity;
import com.belnedor.penta.pentanote.label.LabelActivity;
import com.belnedor.penta.pentanote.qrcode.QRCodeActivity;
import com.belnedor.penta.pentanote.search.SearchNoteActivity;
import com.belnedor.penta.pentanote.settings.SettingsActivity;
import com.belnedor.penta.pentanote.subscription.SubscriptionActivity;
import com.belnedor.penta.pentanote.trash.TrashActivity;

import calendar.CalendarDateHolder;
import calendar.CalendarViewModel;
import colordialog.SortByColorDialog;
import app.calendar.CalendarDialog;
import model.Note;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import util.ActivityResultHelper;
import app.util.AppHelper;
import app.util.LocaleContextWrapper;

/**
 * The activity is its own listener for drawer items, view clicks, bottom bar menu items and the
 * adapter's pin requests, so each dispatch method below switches on the id of the item or view.
 */
public class MainActivity extends AppCompatActivity
                           implements NavigationView.OnNavigationItemSelectedListener,
                                      View.OnClickListener,
                                      Toolbar.OnMenuItemClickListener,
                                      NoteListAdapter.OnPinRequestListener {

    /**
     * Shared with CalendarDialog; its lock request feeds observeSelection, and a successful unlock
     * for that request is reported back through setAuthenticated.
     */
    private CalendarViewModel              viewModel;
    private Intent                         speechIntent;
    /**
     * Both arrays come from resources in bindViews and go together to SortByColorDialog;
     * colorValues[1] is the fallback color for a new speech note when no default color is stored.
     */
    private int[]                          backgroundColors,
                                           colorValues;

    private NoteListAdapter                noteAdapter;

    /**
     * Live Realm results of notes that are neither trashed nor tied to a calendar day, newest date
     * first; they follow database changes on their own and back the unfiltered list.
     */
    private RealmResults<Note>             notes;
    private RelativeLayout                 sortByColorLayout;
    private LinearLayout                   noResultsLayout;
    private BiometricPrompt                biometricPrompt;
    private BiometricPrompt.PromptInfo     promptInfo;
    private FrameLayout                    adContainer;

    private AdView                         adView;
    private InterstitialAd                 interstitialAd;
    private ConsentInformation             consentInfo;

    private Realm                          realm;

    private FloatingActionButton           fab;
    private ImageView                      sortByColorIcon,
                                           sortByDefaultColorIcon,
                                           hideNoteIcon,
                                           viewModeIcon;
    private RecyclerView                   notesList;

    private FirebaseAnalytics              analytics;

    private DrawerLayout drawerLayout;
    private BroadcastReceiver adReceiver;

    /**
     * Set in applyNightMode and passed to the adapter and CalendarDialog, so it must be set before
     * setupNotesList runs.
     */
    private boolean                        isDarkMode;

    private SharedPreferences              hideNotePrefs,
                                           colorPrefs,
                                           firstRunPrefs,
                                           gridViewPrefs,
                                           rewardedAdPrefs,
                                           languagePrefs,
                                           adStatePrefs,
                                           biometricPrefs,
                                           biometricLockPrefs;

    /**
     * Its key stores true once markFirstRun has seeded the first-run values, so the seeding is
     * skipped on every later launch.
     */
    private String                         firstRunPrefsName = "PREFS_FIRST_RUN",
                                           firstRunKey = "isFirstRun";

    private ActivityResultHelper activityResultHelper;
    /**
     * Loaded from preferences in initPreferences and flipped by the toolbar toggles, which also
     * persist the new value.
     */
    private boolean hideNote = false, gridMode = false;

    private static final String TAG = "MainActivity";

    /**
     * Set by the first call to loadInterstitialIfAllowed, so the ad setup there runs at most once
     * per activity, even though both the immediate consent check and the consent form callback can
     * reach it.
     */
    private final AtomicBoolean            adLoadRequested = new AtomicBoolean(false);
    /**
     * 0 until checkBiometricAvailability runs, then 1 ready, 2 no hardware, 3 hardware
     * unavailable, 4 nothing enrolled; any other result from the manager leaves 0, for which
     * authenticate does nothing.
     */
    private int                            biometricStatus = 0;
    /**
     * The note whose lock is toggled after a successful biometric prompt and the adapter row to
     * redraw; pinPosition -1 marks a request that came from the calendar view model instead of the
     * list.
     */
    private long                           pinNoteId = 0;
    private int                            pinPosition = 0;

    /**
     * Builds the banner after layout and starts loading an interstitial at once; reached either
     * directly when the biometric setting is on or through initMobileAds.
     */
    private void setupAds() {
        adContainer = findViewById(R.id.ad_view_main_container);

        // Posting defers the banner until the container has been measured, so computeAdSize can
        // read a real width rather than 0.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });

        loadInterstitialAd();
    }

    /**
     * A fresh AdView replaces whatever the container held, so a repeated call does not stack
     * banners.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Must run before setupNotesList and any logEvent call, since both use the analytics instance
     * created here.
     */
    private void logMainScreenView() {
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("view_main_activity", "ViewMainActivity");
    }

    private void observeSelection() {
        // The observer is tied to this activity's lifecycle; only positive ids start a prompt, so
        // a value of 0 or less is ignored.
        viewModel.getLockRequest().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long noteId) {
                if (noteId > 0) {
                    pinNoteId = noteId;
                    // -1 tells the success callback to report through the view model rather than
                    // redraw a list row.
                    pinPosition = -1;
                    authenticate();
                }
            }
        });
    }

    /**
     * The update runs asynchronously; the immediate canRequestAds check uses consent stored from
     * an earlier session, so ads can start before the update finishes.
     */
    private void requestConsentInfo() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);

        // On success the form is shown if required, and its completion also tries the ad load; on
        // failure the error is only logged.
        consentInfo.requestConsentInfoUpdate(this, params, () -> onConsentInfoUpdated(), requestError -> logConsentError(requestError));

        if (consentInfo.canRequestAds()) {
            loadInterstitialIfAllowed();
        }
    }

    /**
     * Writes a new note from recognized speech in one Realm transaction; a nonzero timestamp files
     * it under that calendar day, which keeps it out of the main list query that wants
     * calendarDate 0.
     */
    private void saveSpeechNote(final String speechText, final long timestamp) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Dates here are in seconds; the marked note is moved five seconds ahead of now,
                // which keeps it above the new note in the date-descending list.
                final Note existing = realm.where(Note.class).equalTo("isMarked", true).findFirst();
                if (existing != null) {
                    existing.setDate(System.currentTimeMillis() / 1000 + 5);
                    realm.copyToRealmOrUpdate(existing);
                }

                Note note = new Note();
                Number maxId = realm.where(Note.class).max("id");
                // Ids run one past the current maximum, or start at 1 in an empty table; for
                // example a maximum of 41 gives 42.
                int nextId = (maxId == null) ? 1 : maxId.intValue() + 1;
                long updatedAt = System.currentTimeMillis() / 1000;
                // Falls back to colorValues[1] and an empty wallpaper when no defaults have been
                // saved.
                int color = colorPrefs.getInt("defaultColor", colorValues[1]);
                String wallpaper = colorPrefs.getString("defaultWallpaper", "");

                note.setId(nextId);
                note.setTitle("");
                note.setBody(speechText);
                note.setDate(updatedAt);
                note.setCalendarDate(timestamp);
                note.setColor(color);
                note.setPriority(0);
                note.setPosition(0);
                note.setStyle(0);
                note.setWallpaperPath(wallpaper);
                note.setBlurRadius(0);
                note.setTrash(false);
                note.setMarked(false);
                note.setHidden(false);
                note.setPinned(false);
                note.setLabelIds(new RealmList<>());

                realm.copyToRealmOrUpdate(note);
            }
        });
        // Shown after the transaction returns, since executeTransaction runs synchronously on this
        // thread.
        Toast toast = Toast.makeText(this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT);
        toast.show();
    }

    private void openQrCode() {
        logEvent("view_qrcode_activity", "ViewScanQRCode");
        startActivity(new Intent(getApplicationContext(), QRCodeActivity.class));
    }

    private void openSearch() {
        startActivity(new Intent(getApplicationContext(), SearchNoteActivity.class));
    }

    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Flips between list and two-column grid, persists the choice, rebuilds the layout manager and
     * passes the new mode to the adapter.
     */
    private void toggleGridMode() {
        final String btnId;
        final String eventName;

        // The icon shows the mode a tap would switch to, so leaving grid mode shows the grid icon.
        if (gridMode) {
            viewModeIcon.setImageResource(R.drawable.ic_grid_view);
            saveGridViewState(false);
            gridMode = false;

            btnId = "gridview_mode";
            eventName = "SetGridViewMode";
        } else {
            viewModeIcon.setImageResource(R.drawable.ic_list_view);
            saveGridViewState(true);
            gridMode = true;

            btnId = "listview_mode";
            eventName = "SetListViewMode";
        }
        logEvent(btnId, eventName);

        updateLayoutManager();
        noteAdapter.setGridMode(gridMode);
    }

    /**
     * With no notes in the main results the dialog is not opened and a toast is shown instead.
     */
    private void showSortByColorDialog() {
        if (notes.size() == 0) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.toast_no_notes), Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            final SortByColorDialog sortByColorDialog = new SortByColorDialog(this, backgroundColors, colorValues);
            sortByColorDialog.setOnColorSelectedListener(new SortByColorDialog.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    sortByColorDialog.dismiss();
                    filterByColor(color);
                }
            });
            sortByColorDialog.show();
        }
    }

    // ALL_COLORS shows every note, DEFAULT_COLORS the notes with the default white or dark color.
    private void filterByColor(int color) {

        // Restoring the live main results undoes any earlier filter, and the filter bar is hidden
        // again.
        if (color == SortByColorDialog.ALL_COLORS) {
            noteAdapter.updateData(notes);
            updateEmptyState();

            sortByColorLayout.setVisibility(View.GONE);
        } else {
            sortByColorLayout.setVisibility(View.VISIBLE);
            // Tints the icon's background drawable with the chosen color, so the bar shows which
            // filter is active.
            sortByColorIcon.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if (color == SortByColorDialog.DEFAULT_COLORS){
                sortByColorIcon.setVisibility(View.GONE);
                sortByDefaultColorIcon.setVisibility(View.VISIBLE);

                // Each side of or() repeats the trash and calendarDate conditions so both color
                // matches keep the main list's restrictions; these are separate results, so
                // choosing all colors later swaps the adapter back to notes.
                noteAdapter.updateData(realm.where(Note.class)
                        .equalTo("trash", false)
                        .equalTo("calendarDate", 0)
                        .equalTo("color", android.graphics.Color.WHITE)
                        .or()
                        .equalTo("trash", false)
                        .equalTo("calendarDate", 0)
                        .equalTo("color", android.graphics.Color.parseColor("#303135"))
                        .sort("date", Sort.DESCENDING)
                        .findAll());
            }
            else {
                sortByColorIcon.setVisibility(View.VISIBLE);
                sortByDefaultColorIcon.setVisibility(View.GONE);

                // Exact color match only; other colors, trashed notes and calendar notes are left
                // out, newest first.
                noteAdapter.updateData(realm.where(Note.class)
                        .equalTo("trash", false)
                        .equalTo("calendarDate", 0)
                        .equalTo("color", color)
                        .sort("date", Sort.DESCENDING)
                        .findAll());
            }
            // Either filtered query may return no rows, so the empty-state layout is recomputed
            // after the swap.
            updateEmptyState();
        }
    }

    private void startSpeechRecognition() {
        // Request code 2 is what onActivityResult checks to treat the result as recognized speech.
        startActivityForResult(speechIntent, 2);
    }

    /**
     * Read back in initPreferences on the next launch.
     */
    private void saveHideNoteState(boolean hidden) {
        SharedPreferences.Editor editor = hideNotePrefs.edit();
        editor.putBoolean("key_hide_note", hidden);
        editor.apply();
    }

    private void saveGridViewState(boolean gridView) {
        SharedPreferences.Editor editor = gridViewPrefs.edit();
        editor.putBoolean("isGridView", gridView);
        editor.apply();
    }

    private void checkBiometricAvailability() {
        BiometricManager biometricManager = BiometricManager.from(this);

        // Only the success case builds the prompt, so authenticate reaches biometricPrompt only
        // when it exists.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                biometricStatus = 1;
                setupBiometricPrompt();
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                biometricStatus = 2;
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                biometricStatus = 3;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                biometricStatus = 4;
                break;
        }
    }

    /**
     * Uses the adapter's count rather than notes, because a color filter may have swapped in other
     * results.
     */
    private void updateEmptyState() {
        if (noteAdapter.getItemCount() == 0) {
            noResultsLayout.setVisibility(View.VISIBLE);
            notesList.setVisibility(View.GONE);
        } else {
            noResultsLayout.setVisibility(View.GONE);
            notesList.setVisibility(View.VISIBLE);
        }
    }

    private void markFirstRun() {
        // The stored flag is false only before seeding; seeding sets it and gives the rewarded-ad
        // counter a start value of 3.
        boolean firstrun = firstRunPrefs.getBoolean(firstRunKey, false);
        if (!firstrun) {
            // isFirstRun = true
            SharedPreferences.Editor editor = firstRunPrefs.edit();
            editor.putBoolean(firstRunKey, true);
            editor.apply();

            // rewardedAd = 3
            editor = rewardedAdPrefs.edit();
            editor.putInt("rewardedAd", 3);
            editor.apply();
        }
    }

    private void updateHideNoteIcon() {
        if (hideNote) {
            hideNoteIcon.setImageResource(R.drawable.ic_hide_note_remove);
        }
        else {
            hideNoteIcon.setImageResource(R.drawable.ic_hide_note);
        }
    }

    private void requestAudioPermission() {
        // A speech note started here belongs to the main list, whatever day an unfinished calendar
        // speech note left behind.
        CalendarDateHolder.getInstance().setCalendarDate(0);
        // Without the permission, recognition starts later from onRequestPermissionsResult under
        // request code 1; with it, recognition starts now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        else {
            startSpeechRecognition();
        }
    }

    private void loadInterstitialIfAllowed() {
        // getAndSet returns the previous value, so only the first caller continues and every later
        // one returns here.
        if (adLoadRequested.getAndSet(true)) {
            return;
        }

        // Subscribers get no ads and the banner container is hidden; INVISIBLE keeps its space in
        // the layout.
        if (AppHelper.isSubscribed(this)) {
            FrameLayout frmAd = findViewById(R.id.ad_view_main_container);
            frmAd.setVisibility(View.INVISIBLE);
        } else {
            startAdsOrLock();
        }
    }

    /**
     * Called from onResume and toggleGridMode; a new manager is built on each call, with two
     * vertical columns in grid mode.
     */
    private void updateLayoutManager() {
        if (gridMode) {
            notesList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            notesList.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    /**
     * Handles requests carried by the launch intent or a new intent; the speech request wins when
     * both extras are set, and neither extra means no action.
     */
    private void handleLaunchIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final boolean isOpenSpeechToolbarWidget = intent.getBooleanExtra("is_open_speech_toolbar_widget", false);
        final boolean isOpenCalendarToolbarWidget = intent.getBooleanExtra("is_open_calendar_toolbar_widget", false);

        if (isOpenSpeechToolbarWidget) {
            requestAudioPermission();
            return;
        }

        if (isOpenCalendarToolbarWidget) {
            // Receives the current toggle states, view model, lock preferences and analytics, so
            // it must not be reached before initialize and logMainScreenView have run.
            new CalendarDialog(
                    this, this, hideNote, gridMode,
                    viewModel, biometricLockPrefs, analytics, isDarkMode).show();
        }
    }

    private void updateViewModeIcon() {
        if (gridMode) {
            viewModeIcon.setImageResource(R.drawable.ic_list_view);
        }
        else {
            viewModeIcon.setImageResource(R.drawable.ic_grid_view);
        }
    }

    /**
     * Cleared so the restart in onActivityResult happens once per change rather than on every
     * return from settings.
     */
    private void clearLanguageChangedFlag() {
        SharedPreferences.Editor editor = languagePrefs.edit();
        editor.putBoolean("isChangedLanguage", false);
        editor.apply();
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner; for example 1080 px
     * at density 2.625 gives 411 dp after truncation.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);

        // The banner height is chosen by the SDK for this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Sets the app-wide night mode and records it before the adapter and dialogs receive
     * isDarkMode.
     */
    private void applyNightMode() {
        isDarkMode = AppHelper.isDarkModeEnabled(this);
        AppCompatDelegate.setDefaultNightMode(isDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Same flip pattern as toggleGridMode: icon, field, analytics, adapter, then persistence.
     */
    private void toggleHideNote() {
        final String btnId;
        final String eventName;

        if (hideNote) {
            hideNoteIcon.setImageResource(R.drawable.ic_hide_note);
            hideNote = false;

            btnId = "hide_note";
            eventName = "SetHideNote";
        } else {
            hideNoteIcon.setImageResource(R.drawable.ic_hide_note_remove);
            hideNote = true;

            btnId = "show_note";
            eventName = "SetShowNote";
        }
        logEvent(btnId, eventName);
        noteAdapter.setHideNote(hideNote);
        saveHideNoteState(hideNote);
    }

    /**
     * Registers the ad broadcast receiver in both cases; with the biometric setting on, setupAds
     * runs at once on this thread, otherwise the ads SDK is initialized off the main thread first.
     */
    private void startAdsOrLock() {
        registerAdReceiver();
        if(biometricPrefs.getBoolean("isEnabledBiometric", false)) {
            setupAds();
        }
        else {
            // initMobileAds runs on a worker thread and hops back to the UI thread to build the ad
            // views.
            new Thread(() -> initMobileAds()).start();
        }
    }

    private static void onMobileAdsInitialized(InitializationStatus status) { }

    /**
     * The callback runs on the main thread through the main executor, so it may touch the adapter
     * and view model directly; errors and failed attempts change nothing.
     */
    private void setupBiometricPrompt() {
        final Executor executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                SharedPreferences.Editor editor = biometricLockPrefs.edit();
                // Each note has its own key, for example key_biometric7 for id 7; a present key is
                // removed and an absent one added, so each success flips that note's lock.
                if (biometricLockPrefs.contains("key_biometric" + pinNoteId)) {
                    editor.remove("key_biometric" + pinNoteId);
                }
                else {
                    editor.putLong("key_biometric" + pinNoteId, pinNoteId);
                }
                editor.apply();

                // A position of 0 or more came from onPinRequest, so only that row is redrawn.
                if (pinPosition >= 0) {
                    noteAdapter.notifyItemChanged(pinPosition);
                }
                else {
                    // Requests from the calendar view model carry position -1 and have no list row
                    // here to redraw.
                    viewModel.setAuthenticated(true);
                }
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getResources().getString(R.string.title_biometric_dialog))
                .setNegativeButtonText(getResources().getString(R.string.btn_negative_biometric_dialog))
                .build();
    }

    /**
     * Listens through the local broadcast manager for the in-app ad counter action; unregistered
     * in onDestroy.
     */
    private void registerAdReceiver() {
        adReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.pentanote.ACTION_AD_COUNTER_UPDATED")) {
                    // Nothing is shown while the stored ad state is true; it is set true when an
                    // interstitial goes full screen, so after that this receiver shows no further
                    // interstitial while the flag stays set.
                    if (!adStatePrefs.getBoolean("KEY_AD_STATE", false)) {
                        if (interstitialAd != null) {
                            interstitialAd.show(MainActivity.this);
                        } else {
                            // With no ad ready, a new load starts only if consent allows ads; the
                            // load does not show the ad, a later broadcast does.
                            if (consentInfo.canRequestAds()) {
                                loadInterstitialAd();
                            }
                        }
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("com.pentanote.ACTION_AD_COUNTER_UPDATED"));
    }

    /**
     * Must follow setContentView; it also loads the color arrays used by the color dialog and new
     * speech notes, and routes taps to onClick and the bottom bar to onMenuItemClick.
     */
    private void bindViews() {
        sortByColorLayout = findViewById(R.id.relative_layout_sort_by_color);
        sortByColorIcon = findViewById(R.id.imv_sort_by_color);
        sortByDefaultColorIcon = findViewById(R.id.imv_sort_by_default_color);
        noResultsLayout = findViewById(R.id.linear_layout_no_notes);
        ImageView homeIcon = findViewById(R.id.imv_home);
        hideNoteIcon = findViewById(R.id.imv_hide_note);
        ImageView sortColorIcon = findViewById(R.id.imv_sort_color);
        viewModeIcon = findViewById(R.id.imv_view_mode);
        CardView searchLayout = findViewById(R.id.cardview_search_note);

        BottomAppBar bottomBar = findViewById(R.id.bottomAppBar);

        notesList = findViewById(R.id.listNotes);
        notesList.setHasFixedSize(false);

        fab = findViewById(R.id.fab);

        backgroundColors = getResources().getIntArray(R.array.arr_background);
        colorValues = getResources().getIntArray(R.array.arr_color_apply);

        homeIcon.setOnClickListener(this);
        hideNoteIcon.setOnClickListener(this);
        sortColorIcon.setOnClickListener(this);
        viewModeIcon.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        bottomBar.setOnMenuItemClickListener(this);

        fab.setOnClickListener(this);
    }

    /**
     * Loads asynchronously; interstitialAd stays null until onAdLoaded, and a load or show failure
     * resets it to null so the receiver will try loading again.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.interstitial_ad_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
                logEvent("interstitial_ad_load_success", "InterstitialAdLoadSuccess");

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        logEvent("interstitial_ad_show_success", "InterstitialAdShowSucces");

                        // Save ad state as True
                        SharedPreferences.Editor editor = adStatePrefs.edit();
                        editor.putBoolean("KEY_AD_STATE", true);
                        editor.apply();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        interstitialAd = null;
                        logEvent("interstitial_ad_show_failed", "InterstitialAdShowFailed");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialAd = null;
                logEvent("interstitial_ad_load_failed", "InterstitialAdLoadFailed");
            }
        });
    }

    /**
     * The drawer is opened from onClick and closed in onBackPressed; its items go to
     * onNavigationItemSelected.
     */
    private void setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Opens the Realm instance this activity owns until onDestroy; the adapter gets the same
     * instance, the live results and the current toggle states.
     */
    private void setupNotesList() {
        realm = Realm.getDefaultInstance();
        notes = realm.where(Note.class)
                .equalTo("trash", false)
                .equalTo("calendarDate", 0)
                .sort("date", Sort.DESCENDING)
                .findAll();
        noteAdapter = new NoteListAdapter(this,
                notes,
                realm,
                analytics,
                hideNote,
                gridMode,
                biometricLockPrefs,
                isDarkMode);
        noteAdapter.setPinRequestListener(this);
        // Recomputes the empty state whenever the main results change, using whatever the adapter
        // currently shows.
        notes.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Note>>() {
            @Override
            public void onChange(RealmResults<Note> notes, OrderedCollectionChangeSet changeSet) {
                updateEmptyState();
            }
        });
    }

    /**
     * Must run first in initialize, because setupNotesList passes hideNote, gridMode and
     * biometricLockPrefs to the adapter.
     */
    private void initPreferences() {
        languagePrefs = getSharedPreferences("PREFS_LANGUAGE", Context.MODE_PRIVATE);
        firstRunPrefs = getSharedPreferences(firstRunPrefsName, Context.MODE_PRIVATE);
        gridViewPrefs = getSharedPreferences("PREFS_GRID_VIEW", Context.MODE_PRIVATE);
        rewardedAdPrefs = getSharedPreferences("PREFS_REWARDED_AD", Context.MODE_PRIVATE);
        adStatePrefs = getSharedPreferences("PREFS_AD_STATE", Context.MODE_PRIVATE);
        colorPrefs = getSharedPreferences("PREFS_COLORS", Context.MODE_PRIVATE);
        hideNotePrefs = getSharedPreferences("PREFS_HIDE_NOTE", Context.MODE_PRIVATE);
        biometricLockPrefs = getSharedPreferences("pref_biometric_lock", Context.MODE_PRIVATE);
        biometricPrefs = getSharedPreferences("PREFS_BIOMETRIC", Context.MODE_PRIVATE);
        hideNote = hideNotePrefs.getBoolean("key_hide_note",false);
        gridMode = gridViewPrefs.getBoolean("isGridView", false);
    }

    /**
     * Free-form recognition in the device's default locale, read once when the activity is
     * created.
     */
    private void initSpeechIntent() {
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
    }

    /**
     * Preferences come first because the views and adapter read them, and the biometric check
     * precedes any lock request that observeSelection may pass on.
     */
    private void initialize() {
        initPreferences();
        bindViews();
        initSpeechIntent();
        checkBiometricAvailability();
        setupNotesList();
        observeSelection();
    }

    private void continueAdSetup() {
        setupAds();
    }

    /**
     * Called when the consent form flow ends; formError is null when it completed without error,
     * and ads are tried either way if consent now allows them.
     */
    private void onConsentUpdateFailed(FormError formError) {
        if (formError != null) {
            Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }

        if (consentInfo.canRequestAds()) {
            loadInterstitialIfAllowed();
        }
    }

    private void onConsentInfoUpdated() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> onConsentUpdateFailed(formError));
    }

    private static void logConsentError(FormError requestError) {
        Log.w(TAG, String.format("%s: %s", requestError.getErrorCode(), requestError.getMessage()));
    }

    /**
     * runOnUiThread is called right after initialize returns on this worker thread, not from the
     * completion callback, which is empty.
     */
    private void initMobileAds() {
        MobileAds.initialize(this, initializationStatus -> onMobileAdsInitialized(initializationStatus));
        runOnUiThread(() -> continueAdSetup());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs only when the activity is created, so a changed language takes
        // effect through the restart in onActivityResult.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;

        // Most items start their screen directly; settings use request code 1000 so
        // onActivityResult can check for a language change.
        switch (menuItem.getItemId()) {
            case R.id.nav_backup:
                intent = new Intent(getApplicationContext(), BackupSignIn.class);
                startActivity(intent);
                break;
            case R.id.nav_local_backup:
                intent = new Intent(getApplicationContext(), LocalBackupActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_label:
                intent = new Intent(getApplicationContext(), LabelActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_comunity:
                // getPackageInfo throws when that package is not installed, and the catch then
                // opens the URL from resources; a failed start of the first intent falls back the
                // same way.
                try {
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent fb_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/exampleapp"));
                    startActivity(fb_intent);
                } catch (Exception e) {
                    Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_blog)));
                    startActivity(web_intent);
                }
                break;
            case R.id.nav_share:
                // Sends the store URL from resources as plain text through the system chooser.
                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.play_store_url));
                Intent shareIntent = Intent.createChooser(share_intent, getResources().getString(R.string.nav_menu_share));
                startActivity(shareIntent);
                break;
            case R.id.nav_subscription:
                intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_feedback:
                intent = new Intent(getApplicationContext(), BugReportActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_trash:
                intent = new Intent(getApplicationContext(), TrashActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_settings:
                startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 1000);
                break;
        }
        // Returns true for every item, including ids not listed.
        return true;
    }

    @Override
    public void onPinRequest(long noteId, int position) {
        pinNoteId = noteId;
        pinPosition = position;
        authenticate();
    }

    /**
     * Does nothing when biometricStatus is 0; the other failure states only show a toast and leave
     * the lock unchanged.
     */
    public void authenticate() {
        final Toast toast;

        switch (biometricStatus) {
            case 1:
                biometricPrompt.authenticate(promptInfo);
                break;
            case 2:
                toast = Toast.makeText(this, getResources().getString(R.string.warning_biometric_no_sensor_available), Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 3:
                toast = Toast.makeText(this, getResources().getString(R.string.warning_biometric_not_available), Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 4:
                toast = Toast.makeText(this, getResources().getString(R.string.warning_biometric_fingerprint_not_registered), Toast.LENGTH_SHORT);
                toast.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 comes from the settings entry; the flag is cleared before restarting so the new
        // activity does not restart again.
        if (requestCode == 1000){
            if (languagePrefs.getBoolean("isChangedLanguage",false)) {
                clearLanguageChangedFlag();

                // Restart Activity
                finish();
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        }

        else {
            if (requestCode == 2 && resultCode == RESULT_OK
                    && data != null) {
                // Only the first result is used; an empty string saves nothing, and returning here
                // also skips the helper call below.
                final String spoken = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
                if (spoken.isEmpty()) {
                    return;
                }

                // The holder is reset after reading, so a later speech note from the main screen
                // starts at day 0.
                final long timestamp = CalendarDateHolder.getInstance().getCalendarDate();
                CalendarDateHolder.getInstance().setCalendarDate(0);

                saveSpeechNote(spoken, timestamp);
                logEvent("save_speech_note", "SaveSpeechNote");
            }
        }

        // Every other request code also reaches the helper started in onCreate.
        activityResultHelper.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so back leaves the activity only when the drawer is
        // shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imv_hide_note) {
            toggleHideNote();
        } else if (view.getId() == R.id.imv_home) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else if (view.getId() == R.id.cardview_search_note) {
            openSearch();
        } else if (view.getId() == R.id.fab) {
            logEvent("create_note_fab", "CreateNoteFab");
            startActivity(new Intent(getApplicationContext(), EditorActivity.class));
        }
        else if (view.getId() == R.id.imv_sort_color) {
            logEvent("sort_color", "SortColor");
            showSortByColorDialog();
        }
        else if (view.getId() == R.id.imv_view_mode) {
            toggleGridMode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Comes before initialize because bindViews looks up views in this layout; the launch
        // intent is handled last, once everything it hands to CalendarDialog exists.
        setContentView(R.layout.activity_main);

        CalendarDateHolder.getInstance();
        // Scoped to this activity, so CalendarDialog receives the same instance that
        // observeSelection watches.
        viewModel = new ViewModelProvider(this).get(CalendarViewModel.class);
        activityResultHelper = new ActivityResultHelper(this);
        // Started before initialize; its onResume, onActivityResult and onDestroy calls follow
        // this activity's own callbacks.
        activityResultHelper.start();

        applyNightMode();
        logMainScreenView();
        initialize();
        setupNavigationDrawer();
        markFirstRun();
        updateHideNoteIcon();
        updateViewModeIcon();

        requestConsentInfo();
        handleLaunchIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // adView is null until the posted banner setup runs, and stays null for subscribers.
        if (adView != null) {
            adView.destroy();
        }

        // The adapter is detached before the Realm instance it reads from is closed; the receiver
        // exists only when ads were set up, hence the null check.
        notesList.setAdapter(null);
        realm.close();
        activityResultHelper.onDestroy();
        if (adReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.add_speech_bottom_bar_menu: {
                requestAudioPermission();
                return true;
            }
            case R.id.add_check_list_bottom_bar_menu: {
                startActivity(new Intent(getApplicationContext(), CheckListActivity.class));
                return true;
            }
            case R.id.add_qr_code_bottom_bar_menu: {
                openQrCode();
                return true;
            }
            case R.id.add_calendar_bar_menu: {
                new CalendarDialog(this,
                        this,
                        hideNote,
                        gridMode,
                        viewModel,
                        biometricLockPrefs,
                        analytics,
                        isDarkMode)
                        .show();
                return true;
            }
        }
        // Returns false for unknown items so the framework can handle them.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a widget request reach an already running instance, which gets the intent here
        // instead of in onCreate.
        handleLaunchIntent(intent);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches requestAudioPermission; a denial or an empty result starts
        // nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSpeechRecognition();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The layout manager is rebuilt before the adapter is reattached, undoing the detach done
        // in onStop.
        updateLayoutManager();
        notesList.setAdapter(noteAdapter);

        // The shown data may have changed while the activity was stopped, so the empty state is
        // rechecked.
        updateEmptyState();
        if (adView != null) {
            adView.resume();
        }
        activityResultHelper.onResume();
    }

    @Override
    protected void onStop() {
        // Paired with the reattach in onResume.
        notesList.setAdapter(null);
        super.onStop();
    }
}
