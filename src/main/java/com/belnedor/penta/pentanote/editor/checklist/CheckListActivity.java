/*
 * Edits one checklist note stored in Realm, either an existing note picked by the "position_id"
 * extra or a new one. onCreate reads the intent extras, settles night mode, builds the views and
 * adapters, then copies the stored note's items, label ids, color or wallpaper into fields and
 * in-memory RealmLists. Adding items, tapping rows, choosing a color, wallpaper, blur or cropped
 * photo, and picking labels all update those fields and raise change flags. onDestroy writes the
 * note back in one transaction when the list is not empty and the title or a flag shows a change,
 * pushes the items to home-screen widgets and then closes the Realm. A banner ad and analytics
 * events run alongside, following the subscription state and the activity lifecycle.
 */
package com.belnedor.penta.pentanote.editor.checklist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.label.LabelSelectionActivity;
import com.yalantis.ucrop.UCrop;

import adapter.CheckListAdapter;
import app.calendar.CalendarDialog;
import labels.LabelAdapter;
import app.util.AppHelper;
import app.util.LocaleContextWrapper;
import app.wallpaper.BackgroundDialog;
import app.wallpaper.BlurWallpaperDialog;

import model.CheckListItem;
import model.Label;
import model.Note;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements the listener interfaces so the activity itself receives the toolbar button clicks,
 * the list row clicks and every callback from BackgroundDialog and BlurWallpaperDialog.
 */
public class CheckListActivity extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        BackgroundDialog.ColorSelectionListener, BackgroundDialog.OnWallpaperSelectedListener,
        BackgroundDialog.BlurRequestListener, BackgroundDialog.CustomizeRequestListener, BlurWallpaperDialog.OnBlurChangedListener {

    /**
     * Opened in initViews and closed in onDestroy; every transaction and query in this class goes
     * through this instance.
     */
    private Realm realm;
    /**
     * Holds the defaults "defaultColor" and "defaultWallpaper" read for new notes and checked
     * before deleting an old wallpaper file.
     */
    private SharedPreferences colorPrefs;
    /**
     * Widget store: read in syncWidgetBackground and passed to AppHelper when widgets are
     * refreshed or updated.
     */
    private SharedPreferences notePrefs;
    private ViewGroup rootView;
    private EditText titleEdit;
    private ListView checkListView;
    private ImageView closeButton;
    private ImageView backgroundButton;
    private ImageView addButton;
    private ImageView labelButton;
    private ImageView emptyImage;
    private TextView emptyText;
    private AdView adView;
    private FrameLayout adContainer;
    private FirebaseAnalytics analytics;
    private RecyclerView labelsRecycler;
    private LabelAdapter labelAdapter;
    /**
     * Palette from R.array.arr_color_apply; in dark mode entry 0, and any color not in the array,
     * get a white tint while the others get black.
     */
    private int[] colors;
    /**
     * Stays -1 when no widget id is passed; checks use "> 0", so only a positive id counts as
     * opened from a widget.
     */
    private int appWidgetId = -1;
    /**
     * Copied from the calendar extra and written unchanged into the note on save; 0 when absent.
     */
    private long calendarDate = 0L;
    /**
     * A value of -1 marks a new note, which receives max id + 1 on save; any value of 0 or more
     * loads and overwrites that stored note.
     */
    private long positionId = -1L;
    private boolean isOpenedFromToolbarWidget = false;
    /**
     * These three flags, together with a changed title, decide whether saveChecklist writes
     * anything.
     */
    private boolean appearanceChanged = false;
    private boolean labelsChanged = false;
    private boolean itemsChanged = false;
    /**
     * Starts as a fresh unmanaged Note; saveChecklist replaces it with a detached copy of the
     * stored note before setting fields.
     */
    private Note note;
    /**
     * Shared by reference with itemAdapter, so adding to or clearing this list changes what the
     * ListView shows after a notify.
     */
    private RealmList<CheckListItem> items;
    private RealmList<Integer> labelIds;
    private CheckListAdapter itemAdapter;
    /**
     * Title as loaded from the stored note; saveChecklist compares it with the edit text to detect
     * a title change.
     */
    private String title = "";
    private boolean isFlagged = false;
    /**
     * Request code for the label picker; 2024 is used for the gallery pick and UCrop.REQUEST_CROP
     * for the crop result.
     */
    private int labelRequestCode = 2001;
    private boolean isHidden = false;
    private boolean isGridMode = false;
    private boolean isDarkMode;
    /**
     * An empty string means no wallpaper; the blur handlers refuse to act while it is empty.
     */
    private String wallpaperPath = "";
    /**
     * Zero means the wallpaper is shown unblurred; any other radius is applied with
     * blurBitmapScaled.
     */
    private float wallpaperBlur = 0.0f;
    private int color = 0;
    /**
     * Unblurred decoded wallpaper, kept so every blur change starts from the original image
     * instead of an already blurred one.
     */
    private Bitmap wallpaperBitmap;
    /** Held so the async label query and its listener are not collected. */
    private RealmResults<Label> labelResults;

    /**
     * The four toolbar icons, the title text and both adapter text colors take the given color,
     * while the empty-state image, empty text and title hint always take the system
     * tab_indicator_text color.
     */
    private void applyTint(int tintColor) {
        closeButton.setImageTintList(ColorStateList.valueOf(tintColor));
        backgroundButton.setImageTintList(ColorStateList.valueOf(tintColor));
        labelButton.setImageTintList(ColorStateList.valueOf(tintColor));
        addButton.setImageTintList(ColorStateList.valueOf(tintColor));

        emptyImage.setImageTintList(
                ColorStateList.valueOf(getResources().getColor(android.R.color.tab_indicator_text)));
        emptyText.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));

        titleEdit.setHintTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        titleEdit.setTextColor(tintColor);

        itemAdapter.setTextColors(tintColor, tintColor);
    }

    /**
     * Called after a wallpaper is applied: in dark mode the controls turn black, in light mode
     * they keep their current tint.
     */
    private void tintIfDarkMode() {
        if (!isDarkMode) return;
        applyTint(Color.BLACK);
    }

    /**
     * Text is trimmed first, so blank or whitespace-only input adds nothing; the dialog's own
     * buttons still react.
     */
    private void addItem(EditText editText) {
        String s = editText.getText().toString().trim();
        if (s.isEmpty()) return;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The next id is one above the highest id of any CheckListItem in the database,
                // not only in this note: with ids up to 7 stored it becomes 8, and with none
                // stored it is 1.
                Number maxId = realm.where(CheckListItem.class).max("id");
                int nextId = (maxId == null) ? 1 : (maxId.intValue() + 1);

                // The item is created as a managed object inside the transaction, then appended to
                // the shared in-memory list so the row appears at once.
                CheckListItem item = realm.createObject(CheckListItem.class, nextId);
                item.setText(s);
                item.setChecked(false);

                items.add(item);
                itemAdapter.notifyDataSetChanged();
                itemsChanged = true;
            }
        });

    }

    /**
     * Records the color so saveChecklist stores it, then paints the system bars and the root view
     * with it.
     */
    private void applyColor(int color) {
        setSystemBarsColor(color);
        this.color = color;
        rootView.setBackgroundColor(color);
    }

    /**
     * Status and navigation bar colors take effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
     * and the translucent status flag cleared, hence the flag changes before the colors.
     */
    private void setSystemBarsColor(int color) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
     * the ad counter update.
     */
    private void notifyAdCounterUpdated() {
        Intent intent = new Intent("com.pentanote.ACTION_AD_COUNTER_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Must run before initViews, because the item adapter and the tint helpers read isDarkMode;
     * the app-wide night mode is forced only when opened from a widget.
     */
    private void updateNightMode() {
        isDarkMode = AppHelper.isDarkModeEnabled(this);
        if (appWidgetId > 0 || isOpenedFromToolbarWidget) {
            AppCompatDelegate.setDefaultNightMode(isDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Subscribers get the container set INVISIBLE, which keeps its space in the layout; everyone
     * else gets a banner loaded.
     */
    private void setupBannerAd() {
        if (AppHelper.isSubscribed(this)) {
            FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_view_checklist_container);
            adContainer.setVisibility(View.INVISIBLE);
        } else {
            loadBannerAd();
        }
    }

    private void syncWidgetBackground() {
        // Runs only for an existing note shown in a widget. The widget is refreshed only when no
        // body text is stored under "body_widget" plus the widget id, e.g. "body_widget12".
        if (positionId < 0 || appWidgetId <= 0) return;
        String widgetBody = notePrefs.getString("body_widget" + appWidgetId, "");
        if (widgetBody.isEmpty()) {
            AppHelper.refreshWidget(this, notePrefs, appWidgetId, true);
        }
    }

    /**
     * Builds a dialog with one text field and three buttons: cancel closes it, add stores the text
     * and closes it, next stores the text and keeps it open.
     */
    private void showAddItemDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.DialogTheme)
        );
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, so the visible inset varies with screen density.
        llp.setMargins(60, 0, 60, 0);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layout.addView(input, llp);
        alertDialog.setView(layout);

        alertDialog.setTitle(getResources().getString(R.string.dialog_checklist_title))
                .setNegativeButton(getResources().getString(R.string.dialog_checklist_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNeutralButton(getResources().getString(R.string.dialog_checklist_next),
                        new DialogInterface.OnClickListener() {
                            // Left empty because the real handler is attached to the button after
                            // show(); a builder listener would close the dialog after every click.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton(getResources().getString(R.string.dialog_checklist_add),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addItem(input);
                            }
                        });
        final AlertDialog dialog = alertDialog.create();
        // show() must come before getButton, which has no buttons to return until the dialog has
        // been shown.
        dialog.show();
        // The neutral button adds the item and keeps the dialog open for the next one
        Button buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Setting the button's View listener directly replaces the dialog's click handling, so the
        // dialog stays open; clearing the field readies it for the next entry.
        buttonNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItem(input);
                input.getText().clear();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorBlack));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBlack));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorBlack));
    }

    /**
     * Width in dp is pixels divided by density: a 1080 px container at density 2.75 gives 392 dp;
     * when the container has not been laid out yet (width 0), the full screen width is used
     * instead.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        int adWidth;

        float containerWidth = adContainer.getWidth();
        if (containerWidth == 0f) {
            adWidth = (int) (outMetrics.widthPixels / density);
        } else {
            adWidth = (int) (containerWidth / density);
        }

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Without extras every field keeps its default, so the activity opens as a new note outside
     * any widget.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            positionId = extras.getLong("position_id", -1L);
            calendarDate = extras.getLong(CalendarDialog.DATE_EXTRA, 0L);
            isHidden = extras.getBoolean("is_hide_note", false);
            isGridMode = extras.getBoolean("is_grid_mode", false);
            appWidgetId = extras.getInt("app_widget_id", -1);
            isOpenedFromToolbarWidget = extras.getBoolean("is_open_from_toolbar_widget", false);
        }
    }

    /**
     * For an existing note, the lists are cleared and then refilled from the stored note, so a
     * repeated call does not duplicate items or labels.
     */
    private void loadChecklist() {
        if (positionId >= 0) {
            if (!items.isEmpty()) items.clear();
            if (!labelIds.isEmpty()) labelIds.clear();
            Note note = realm.where(Note.class)
                    .equalTo("id", positionId).findFirst();

            if (note != null) {
                color = adjustColorForTheme(note.getColor());
                title = note.getTitle();
                isFlagged = note.isMarked();
                items.addAll(note.getCheckListItems());
                labelIds.addAll(note.getLabelIds());
                // A null path or a zero blur radius on the stored note keeps the values already
                // set by applyDefaultBackground.
                wallpaperPath = note.getWallpaperPath() != null ? note.getWallpaperPath() : wallpaperPath;
                wallpaperBlur = note.getBlurRadius() != 0.0f ? note.getBlurRadius() : wallpaperBlur;
                itemAdapter.notifyDataSetChanged();
                titleEdit.setText(title);
                // The wallpaper is used only when its file still exists on disk; otherwise the
                // note's color theme is applied.
                if (AppHelper.fileExists(wallpaperPath)) {
                    applyWallpaper(note.getWallpaperPath());
                } else {
                    applyColorTheme(color);
                }
            }
        }

        // Runs for new notes too; with no label ids the query simply matches nothing.
        Integer[] ids = labelIds.toArray(new Integer[labelIds.size()]);
        // Asynchronous query: the listener fills the label adapter once results arrive and again
        // whenever matching labels change.
        labelResults = realm.where(Label.class)
                .in("id", ids)
                .sort("id", Sort.ASCENDING)
                .findAllAsync();
        labelResults
                .addChangeListener(new RealmChangeListener<RealmResults<Label>>() {
                    @Override
                    public void onChange(RealmResults<Label> labels) {
                        labelAdapter.updateData(labels);
                    }
                });
    }

    /**
     * Returns the palette index of the color; an unmatched color also returns 0, so it is themed
     * like the first palette entry.
     */
    private int indexOfColor(int colorInt) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == colorInt) return i;
        }
        return 0;
    }

    /**
     * Swaps white and the color #303135 to fit the current mode: white becomes #303135 in dark
     * mode, #303135 becomes white in light mode, and every other color passes through.
     */
    private int adjustColorForTheme(int colorInt) {
        if (isDarkMode) {
            return (colorInt == Color.WHITE) ? Color.parseColor("#303135") : colorInt;
        } else {
            return (colorInt == Color.parseColor("#303135")) ? Color.WHITE : colorInt;
        }
    }

    /**
     * post() defers the ad until the container has been laid out, so computeAdSize can read its
     * real width.
     */
    private void loadBannerAd() {
        adContainer = findViewById(R.id.ad_view_checklist_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                showBannerAd();
            }
        });
    }

    /**
     * Wraps the base context before the activity uses it, so resources and strings resolve through
     * LocaleContextWrapper's locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context localeContext = LocaleContextWrapper.wrap(newBase);
        super.attachBaseContext(localeContext);
    }

    /**
     * Order matters: Realm and the two lists must exist before the adapters receive them, and
     * applyDefaultBackground comes last because its tinting needs the views and itemAdapter.
     */
    private void initViews() {
        rootView = findViewById(R.id.checklist_activity_root_view);
        titleEdit = findViewById(R.id.etTitleList);
        checkListView = findViewById(R.id.listCheck);
        LinearLayout emptyLayout = findViewById(R.id.linear_layout_no_checklist);
        // The ListView shows this layout by itself whenever the adapter has no rows.
        checkListView.setEmptyView(emptyLayout);
        closeButton = findViewById(R.id.imv_close_checklist);
        backgroundButton = findViewById(R.id.imv_background_checklist);
        addButton = findViewById(R.id.imv_add_checklist);
        labelButton = findViewById(R.id.imv_label_checklist);
        emptyImage = findViewById(R.id.imvEmptyChecklist);
        emptyText = findViewById(R.id.tvEmptyChecklist);
        closeButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        labelButton.setOnClickListener(this);
        colorPrefs = getSharedPreferences("PREFS_COLORS", MODE_PRIVATE);
        notePrefs = getSharedPreferences("prefs_note", MODE_PRIVATE);
        colors = getResources().getIntArray(R.array.arr_color_apply);
        labelsRecycler = findViewById(R.id.grid_labels_list_checklist);
        labelsRecycler.setHasFixedSize(false);
        labelsRecycler.setLayoutManager(new FlexboxLayoutManager(this));
        realm = Realm.getDefaultInstance();
        note = new Note();
        items = new RealmList<>();
        labelIds = new RealmList<>();
        // Created with no data; the label query's change listener supplies the rows later.
        labelAdapter = new LabelAdapter(this, null, true);
        labelsRecycler.setAdapter(labelAdapter);
        // Receives the same items list and Realm, so row edits made inside the adapter act on the
        // same objects this activity saves.
        itemAdapter = new CheckListAdapter(this, items, realm, false, isDarkMode);
        checkListView.setAdapter(itemAdapter);
        checkListView.setOnItemClickListener(this);
        applyDefaultBackground();
    }

    /**
     * A new AdView is built on each call and any earlier child is removed from the container; the
     * size is set before loadAd.
     */
    private void showBannerAd() {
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
     * Logs the activity view event once per creation, with "view_checklist_activity" as the btn_id
     * parameter.
     */
    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("view_checklist_activity", "ViewCheckListActivity");
    }

    private void showBackgroundPicker() {
        DisplayMetrics displayMetrics = AppHelper.getDisplayMetrics(this);
        int statusBarHeight = AppHelper.getStatusBarHeight(this);
        int navBarHeight = AppHelper.getNavigationBarHeight(this);
        float screenWidth = displayMetrics.widthPixels;
        // The height includes both system bars so the dialog gets the full window size, e.g. 2340
        // + 80 + 130 = 2550 px.
        float screenHeight = displayMetrics.heightPixels + statusBarHeight + navBarHeight;

        BackgroundDialog backgroundDialog = new BackgroundDialog(this, color, screenWidth, screenHeight);
        backgroundDialog.setColorListener(this);
        backgroundDialog.setWallpaperListener(this);
        backgroundDialog.setBlurRequestListener(this);
        backgroundDialog.setCustomizeListener(this);
        backgroundDialog.show();
    }

    /**
     * Passes the current ids as "storedLabelIds"; the picker's answer returns in onActivityResult
     * under labelRequestCode.
     */
    private void openLabelSelection() {
        Intent intent = new Intent(CheckListActivity.this, LabelSelectionActivity.class);
        final ArrayList<Integer> selectedIds = new ArrayList();
        selectedIds.addAll(labelIds);
        intent.putIntegerArrayListExtra("storedLabelIds", selectedIds);
        startActivityForResult(intent, labelRequestCode);
    }

    /**
     * Nothing is written while the list is empty, even when the title or appearance changed.
     */
    private void saveChecklist() {
        final String title = titleEdit.getText().toString();
        final long time = System.currentTimeMillis() / 1000L;
        if (items.isEmpty() || items.size() == 0) return;

        // Edits made through the adapter are counted only when no change has already been recorded
        // here.
        if (!itemsChanged) itemsChanged = itemAdapter.hasChanges();
        if (!this.title.equals(title) || itemsChanged
                || appearanceChanged || labelsChanged) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // When a different note is marked, its date is moved five seconds past the
                    // current time inside the same transaction.
                    Note markedNote = realm.where(Note.class).equalTo("isMarked",
                            true).findFirst();
                    if (markedNote != null && markedNote.getId() != positionId) {
                        markedNote.setDate((System.currentTimeMillis() / 1000L)
                                + 5L);
                        realm.copyToRealmOrUpdate(markedNote);
                    }

                    if (positionId >= 0L) {
                        // The stored note is the base, so the fields set below are the only ones
                        // that change (hidden, pinned, locked and the others are kept).
                        Note stored = realm.where(Note.class).equalTo("id", positionId).findFirst();
                        // copyFromRealm yields an unmanaged copy; if the stored note is gone, the
                        // existing note object is used with the same id.
                        if (stored != null) note = realm.copyFromRealm(stored);
                        note.setId(positionId);
                    } else {
                        // A new note gets one above the highest note id, or 1 when no notes exist.
                        Number maxId = realm.where(Note.class).max("id");
                        int newId = (maxId == null) ? 1 : (maxId.intValue() + 1);
                        note.setId(newId);
                    }

                    note.setTitle(title);
                    note.setDate(time);
                    note.setCalendarDate(calendarDate);
                    note.setTrash(false);
                    note.setColor(color);
                    note.setPosition(0);
                    note.setWallpaperPath(wallpaperPath);
                    note.setBlurRadius(wallpaperBlur);
                    note.setCheckListItems(items);
                    note.setCheckList(true);
                    note.setArchived(false);
                    note.setMarked(isFlagged);
                    note.setLabelIds(labelIds);
                    // Inserts the note or overwrites the row with the same primary key, writing
                    // the items and label ids set above.
                    realm.copyToRealmOrUpdate(note);
                }
            });
            // Shown only when a write actually happened.
            Toast.makeText(this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first argument goes into the event's "btn_id" parameter; the second is the event name.
     */
    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Used when loading a stored note: unlike applyColor it leaves the color field alone, and in
     * light mode it returns without changing the bar icon style.
     */
    private void applyColorTheme(int colorValue) {
        setSystemBarsColor(colorValue);
        rootView.setBackgroundColor(colorValue);
        if (!isDarkMode) {
            return;
        }

        // In dark mode, palette entry 0 or an unknown color gets white controls and dark-style
        // bars; any other palette color gets black controls and light bars.
        int index = indexOfColor(colorValue);
        if (index == 0) {
            applyTint(Color.WHITE);
            AppHelper.clearLightSystemBars(this);
        } else {
            applyTint(Color.BLACK);
            AppHelper.setLightSystemBars(this);
        }
    }

    /**
     * Stored notes with a positive id skip this; otherwise the saved default color applies,
     * falling back to colors[0] in dark mode or colors[1] in light mode.
     */
    private void applyDefaultBackground() {
        if (positionId > 0) return;
        int defaultColor = isDarkMode ? colors[0] : colors[1];
        color = colorPrefs.getInt("defaultColor", defaultColor);

        // A missing or empty default wallpaper fails the file check below, so the color path is
        // taken.
        wallpaperPath = colorPrefs.getString("defaultWallpaper", "");


        if (AppHelper.fileExists(wallpaperPath)) {
            applyWallpaper(wallpaperPath);
        } else {
            applyThemeForColor(color);
            applyColor(color);
        }
    }

    /**
     * In light mode this only sets light bars and leaves the tints; in dark mode it tints by
     * palette index like applyColorTheme.
     */
    private void applyThemeForColor(int colorValue) {
        if (!isDarkMode) {
            AppHelper.setLightSystemBars(this);
            return;
        }

        int index = indexOfColor(colorValue);
        if (index == 0) {
            applyTint(Color.WHITE);
            AppHelper.clearLightSystemBars(this);
        } else {
            applyTint(Color.BLACK);
            AppHelper.setLightSystemBars(this);
        }
    }

    /**
     * Bars turn translucent and the root view transparent so the window background drawable shows
     * through; any decode or blur exception is caught and printed, leaving whatever was already
     * applied.
     */
    private void applyWallpaper(String path) {
        AppHelper.setTranslucentSystemBars(this);
        rootView.setBackgroundColor(Color.TRANSPARENT);
        try {
            wallpaperBitmap = BitmapFactory.decodeFile(path);
            // With zero blur the decoded bitmap is used as is; otherwise a blurred copy is built
            // with factor 4 and the given radius.
            if (wallpaperBlur == 0.0f) {
                Drawable background = new BitmapDrawable(getResources(), wallpaperBitmap);
                getWindow().setBackgroundDrawable(background);
            } else {
                // appliquer le blur
                Bitmap blurred = AppHelper.blurBitmapScaled(this,
                        wallpaperBitmap, 4, wallpaperBlur);
                Drawable background = new BitmapDrawable(getResources(), blurred);
                getWindow().setBackgroundDrawable(background);
            }

            tintIfDarkMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each crop goes to a new UUID-named PNG in the cache directory; the aspect ratio is screen
     * width to screen height plus both bars, as in showBackgroundPicker.
     */
    private void startCrop(Uri sourceUri) {
        String fileName = UUID.randomUUID().toString();
        Uri destinationUri  = Uri.fromFile(new File(getCacheDir(), fileName + ".png"));
        DisplayMetrics displayMetrics = AppHelper.getDisplayMetrics(this);

        int statusBarHeight = AppHelper.getStatusBarHeight(this);
        int navBarHeight = AppHelper.getNavigationBarHeight(this);
        float screenWidth = AppHelper.toFloat(displayMetrics.widthPixels);
        float screenHeight = AppHelper.intToFloat((displayMetrics.heightPixels +
                statusBarHeight + navBarHeight));

        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(screenWidth, screenHeight)
                .start(this);
    }

    /**
     * Skipped for an empty list; otherwise widgets tied to this position get the trimmed title, an
     * empty body and the items.
     */
    private void saveWidgetData() {
        String title = titleEdit.getText().toString().trim();
        if (items.size() > 0) {
            AppHelper.updateWidgetsForPosition(this, notePrefs,
                    positionId, title, "", items);
        }
    }

    /**
     * A color of 0 is ignored; a real choice clears wallpaperPath so the saved note uses the color
     * instead of a wallpaper.
     */
    @Override
    public void onColorSelected(int color) {
        if (color == 0) return;
        applyColor(color);
        appearanceChanged = true;
        wallpaperPath = "";
        this.applyThemeForColor(color);
        logEvent("set_color_checklist", "SetColorChecklist");
    }

    /**
     * The ad counter broadcast is sent after the finish request, for the close button and any
     * other finish() call alike.
     */
    @Override
    public void finish() {
        super.finish();
        notifyAdCounterUpdated();
    }

    /**
     * Opens the gallery picker; its result under 2024 leads to startCrop.
     */
    @Override
    public void onCustomizeRequested(BottomSheetDialog dialog) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                2024);
    }

    /**
     * Negative ids are ignored; the asset path resolves under the app's files directory, a missing
     * file only shows a toast, and picking the current wallpaper again does nothing.
     */
    @Override
    public void onWallpaperSelected(int wallpaperId, String assetPath) {
        if (wallpaperId < 0) return;
        File file = new File(getFilesDir(), assetPath);
        if (!file.exists()) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_background_not_exist),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (wallpaperPath.equals(file.getAbsolutePath())) return;
        wallpaperPath = file.getAbsolutePath();
        appearanceChanged = true;
        applyWallpaper(file.getAbsolutePath());
        logEvent("set_background_checklist", "SetBackgroundChecklist");
    }

    /**
     * Negative radii are ignored, and nothing happens until a wallpaper has been decoded; each
     * change blurs the original bitmap, so repeated moves do not stack blur.
     */
    @Override
    public void onBlurChanged(float radius) {
        if (radius < 0f) {
            return;
        }

        if (wallpaperPath.isEmpty() || wallpaperBitmap == null) {
            return;
        }
        wallpaperBlur = radius;
        appearanceChanged = true;
        if (radius == 0f) {
            Drawable background = new BitmapDrawable(getResources(), wallpaperBitmap);
            getWindow().setBackgroundDrawable(background);
        } else {
            // appliquer le blur
            Bitmap blurred = AppHelper.blurBitmapScaled(getApplicationContext(),
                    wallpaperBitmap, 4, radius);
            Drawable background = new BitmapDrawable(getResources(), blurred);
            getWindow().setBackgroundDrawable(background);
        }
    }

    /**
     * Dispatches on request code: label picker, gallery pick, then crop result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == labelRequestCode) {
            if (resultCode == RESULT_OK) {
                final ArrayList<Integer> selectedIds = data
                        .getIntegerArrayListExtra("selectedLabelIds");
                // ArrayList.equals compares element by element in order, so the same ids in a
                // different order still count as a change.
                if (selectedIds.equals(labelIds)) return;
                // The lists are changed inside a transaction, and the flag is raised so the next
                // save writes the labels.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (!labelIds.isEmpty()) {labelIds.clear();}
                        labelIds.addAll(selectedIds);
                        labelsChanged = true;
                    }
                });

                // Existing notes save labels immediately; a new note keeps them in memory until
                // onDestroy.
                if (positionId >= 0L) saveChecklist();

                Integer[] ids = labelIds.toArray(new Integer[labelIds.size()]);
                // Synchronous query here, so the chips update before the activity is shown again.
                labelAdapter.updateData(realm.where(Label.class)
                        .in("id", ids)
                        .sort("id", Sort.ASCENDING).findAll());
            }
        } else if (requestCode == 2024) {
            // A picked image goes straight to cropping; a cancelled pick or null data does
            // nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri  = data.getData();
                startCrop(uri);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    // A negative id from the current path means the old file is removed when the
                    // new crop replaces it, unless it is the settings' default wallpaper.
                    int wallpaperId = AppHelper.extractWallpaperId(wallpaperPath);
                    // The wallpaper is replaced only when the copy returns a path; a failed copy
                    // returns "" and keeps the old one.
                    String copiedPath = AppHelper.copyUriToPng(this, resultUri);
                    if (!copiedPath.isEmpty()) {
                        // The old file is deleted only when its id is negative and it is not the
                        // settings' default wallpaper.
                        if (wallpaperId < 0 && !wallpaperPath.equals(colorPrefs.getString("defaultWallpaper", ""))) {
                            AppHelper.deleteFile(wallpaperPath);
                        }
                        wallpaperPath = copiedPath;
                        applyWallpaper(wallpaperPath);
                        appearanceChanged = true;
                    }
                    logEvent("set_custom_background_checklist",
                            "SetCustomBackgroundChecklist");
                }
            }
        }
    }

    /**
     * Routes each toolbar icon by view id; other ids fall through with no action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imv_close_checklist:
                finish();
                break;
            case R.id.imv_background_checklist:
                showBackgroundPicker();
                break;
            case R.id.imv_add_checklist:
                showAddItemDialog();
                break;
            case R.id.imv_label_checklist:
                openLabelSelection();
                break;
        }
    }

    /**
     * Without a wallpaper only a warning is shown; otherwise the bottom sheet closes and the blur
     * picker opens without dimming, so the background stays visible while it changes.
     */
    @Override
    public void onBlurRequested(BottomSheetDialog dialog) {
        if (wallpaperPath.isEmpty()) {
            Toast.makeText(this,
                    getResources().getString(R.string.toast_warning_set_wallpaper),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        dialog.dismiss();
        BlurWallpaperDialog blurPicker = new BlurWallpaperDialog(this, wallpaperBlur);
        blurPicker.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        blurPicker.setOnBlurChangedListener(this);
        blurPicker.show();
    }

    /**
     * Extras come before night mode, which reads the widget id; night mode before initViews, which
     * reads isDarkMode; initViews before loading, which needs the lists and adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        initAnalytics();
        readIntentExtras();
        updateNightMode();
        initViews();
        loadChecklist();
        setupBannerAd();
        syncWidgetBackground();
    }

    /**
     * Saving must precede realm.close because it runs a transaction; the change flag is reset
     * after the save and the widgets updated afterwards.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        saveChecklist();
        itemsChanged = false;
        saveWidgetData();
        realm.close();
        super.onDestroy();
    }

    /**
     * The toggle follows the row's current strike-through paint rather than the stored checked
     * value, updating the view flag and the item together.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final TextView itemTextView = view.findViewById(R.id.tv_item_checklist);
        if (itemTextView.getPaint().isStrikeThruText()) {
            // AND with the inverted flag clears only the strike-through bit and keeps the other
            // paint flags.
            itemTextView.setPaintFlags(itemTextView.getPaintFlags() &
                    (~Paint.STRIKE_THRU_TEXT_FLAG));

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    items.get(position).setChecked(false);
                    itemsChanged = true;
                }
            });
        } else {
            itemTextView.setPaintFlags(itemTextView.getPaintFlags() |
                            Paint.STRIKE_THRU_TEXT_FLAG);

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    items.get(position).setChecked(true);
                    itemsChanged = true;
                }
            });
        }
    }

    /**
     * The ad view is null for subscribers and before the banner is created, hence the check.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    /**
     * Resumes the banner after super.onResume, matching the pause in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
