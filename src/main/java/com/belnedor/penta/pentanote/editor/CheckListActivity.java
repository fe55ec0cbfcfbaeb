/*
 * Lets the user edit a checklist note kept in Realm: a title, a colored background, and items that
 * can be added and struck through. onCreate reads the note id from the intent. It then builds the
 * views, the Realm instance and an empty in-memory list, and copies the stored note's items into
 * that list when the id is not negative. Loading needs the views, adapter and Realm, so this order
 * matters. Item taps and the add dialog change Realm objects inside transactions and set flags
 * that saveCheckList checks later. On destroy the list is written back as a whole note, the pinned
 * note with the highest id gets a fresh timestamp, the note's widgets get a bulleted text of the
 * items, and only then is Realm closed.
 */
package com.belnedor.penta.pentanote.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.color.picker.ColorPickerDialog;
import com.belnedor.penta.pentanote.color.picker.ColorPickerSwatch.OnColorSelectedListener;
import com.belnedor.penta.pentanote.main.FloatingWidgetNote;

import model.Note;
import model.CheckListItem;
import app.util.AppHelper;
import app.util.LocaleContextWrapper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click listener for the two toolbar images, dispatched by view id, and as item listener
 * for the list rows.
 */
public class CheckListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "CheckListActivity";
    private static final String EXTRA_POSITION = "position_id";
    private static final String COLUMN_ID = "id";
    private static final String PREFS_COLORS = "PREFS_COLORS";
    private static final String PREF_DEFAULT_COLOR = "defaultColor";
    private static final String KEY_ADS_COUNTER = "key_ads_counter";

    private FirebaseAnalytics analytics;
    private SharedPreferences adsPrefs;
    private ColorPickerDialog colorPicker;
    private Realm realm;
    /**
     * Unmanaged note reused on every save; all its fields are refilled before copyToRealmOrUpdate
     * writes it under positionId.
     */
    private Note checkList;
    /**
     * In-memory list shown by the adapter; it holds Realm-managed items, so they must not be read
     * after realm.close in onDestroy.
     */
    private RealmList<CheckListItem> items;
    private CheckListAdapter adapter;
    private RelativeLayout titleLayout;
    private LinearLayout itemsLayout;
    private EditText titleEditText;
    /**
     * Color written to the note; applyBackgroundColor and applyTheme decide which of the palette
     * or resolved values lands here.
     */
    private int color;
    /**
     * -1 marks a list not yet stored; saveCheckList replaces it with the id it assigns, so later
     * saves update the same note.
     */
    private long positionId = -1;
    private int[] backgroundColorsArray, applyColorsArray;
    /**
     * changed and colorChanged force a save even when the title is unchanged; isPinned carries the
     * stored pin state through the rewrite.
     */
    private boolean colorChanged = false, changed = false, isPinned = false;
    /**
     * Title as loaded, compared with the edit field to detect a rename; empty for a new list.
     */
    private String originalTitle = "";
    /**
     * Filled by buildItemsText with start and end offsets of checked items, in pairs.
     */
    private List<Integer> span;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
        Log.d(TAG, "attachBaseContext: starting");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: started");


        // Must run before loadCheckList, which only loads when positionId is not negative.
        readIntentExtras();
        // A re-created screen keeps the id its new list was saved under in onSaveInstanceState.
        if (savedInstanceState != null)
            positionId = savedInstanceState.getLong(EXTRA_POSITION, positionId);

        setContentView(R.layout.activity_check_list);

        initViews();

        loadCheckList();

        initAnalytics();

        // Stops the FloatingWidgetNote service only if it reports itself running.
        stopFloatingWidget();

        incrementAdsCounter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A new list is saved now, so that the re-created screen loads its items and saves to it.
        if (positionId < 0)
            saveCheckList();
        outState.putLong(EXTRA_POSITION, positionId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before saveToNote so that a new list already has its id when the widgets are
        // updated.
        saveCheckList();
        changed = false;
        // Hands the list to the note's widgets, which build the same bulleted text and strike
        // ranges as buildItemsText from the items.
        saveToNote();
        // Closed last because saveToNote still reads the managed items.
        realm.close();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imv_add_checklist:
                showAddItemDialog();
                break;

            case R.id.imv_background_checklist:
                showColorPicker();
                analytics.setUserProperty("change_background", "changeBackgroundInCheckListMode");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
        TextView itemText = view.findViewById(R.id.tv_item_checklist);
        // The row's strike flag, not the item's stored state, decides the toggle, and position i
        // is used directly as the index into items.
        if (itemText.getPaint().isStrikeThruText()) {
            itemText.setPaintFlags(itemText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    items.get(i).setChecked(false);
                    changed = true;
                }
            });
        } else {
            itemText.setPaintFlags(itemText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    items.get(i).setChecked(true);
                    changed = true;
                }
            });
        }
    }

    private void readIntentExtras(){
        Log.d(TAG, "getBundle: called");
        Intent receivedIntent = getIntent();
        Bundle bundle = receivedIntent.getExtras();
        // Without extras positionId stays -1 and the screen starts a new list.
        if (bundle != null) {
            positionId = bundle.getLong(EXTRA_POSITION, -1);
            Log.d(TAG, "getBundle: position: " + positionId);
        }
    }

    private void loadCheckList() {
        // A negative id skips loading and keeps the default color from loadDefaultColor; otherwise
        // the stored color, title and pin state replace the defaults.
        if ( positionId >= 0 ) {
            // Clears earlier contents so that a repeated load does not duplicate items.
            if (!items.isEmpty()) {
                items.clear();
            }
            RealmQuery<Note> checkListRealmQuery = realm.where(Note.class).equalTo(COLUMN_ID, positionId);
            Note checkList = checkListRealmQuery.findFirst();
            if ( checkList != null) {
                color = checkList.getColor();
                originalTitle = checkList.getTitle();
                isPinned = checkList.isPinned();
                items.addAll(checkList.getCheckListItems());
                adapter.notifyDataSetChanged();
                titleEditText.setText(originalTitle);
                applyTheme(color);
            }
        }
    }

    private void initViews() {
        titleEditText = findViewById(R.id.etTitleList);
        ListView listCheck = findViewById(R.id.listCheck);
        TextView emptyList = findViewById(R.id.tvEmpty);
        listCheck.setEmptyView(emptyList);

        ImageView colorViewBtn = findViewById(R.id.imv_background_checklist);
        ImageView addItemBtn = findViewById(R.id.imv_add_checklist);
        colorViewBtn.setOnClickListener(this);
        addItemBtn.setOnClickListener(this);

        titleLayout = findViewById(R.id.rCheckListTitle);

        itemsLayout = findViewById(R.id.lCheckListItems);

        adsPrefs = getSharedPreferences("PREFS_ADS", Context.MODE_PRIVATE);

        backgroundColorsArray = getResources().getIntArray(R.array.arr_background);
        applyColorsArray = getResources().getIntArray(R.array.arr_color_apply);

        initColorPicker();

        // Opened here and closed in onDestroy; every transaction in this class uses this instance.
        realm = Realm.getDefaultInstance();

        checkList = new Note();
        items = new RealmList<>();

        // Keeps the keyboard hidden when the screen opens, even though the title field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        titleEditText.setFocusableInTouchMode(true);



        titleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                titleEditText.setCursorVisible(true);
            }
        });



        adapter = new CheckListAdapter(this, items, realm, false);
        listCheck.setAdapter(adapter);
        listCheck.setOnItemClickListener(this);

        // Runs last so the palette arrays and layouts already exist; loadCheckList may override
        // the color afterwards.
        loadDefaultColor();
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("view_checklist_activity", "ViewCheckListActivity");
    }

    /**
     * Puts the first argument under btn_id and uses the second as the event name.
     */
    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    private void initColorPicker() {
        int selectedColor = 0;
        int numColumns = 4;
        int colorStyle = 1;

        colorPicker = ColorPickerDialog.newInstance(R.string.title_color_picker,
                backgroundColorsArray,
                selectedColor,
                numColumns,
                colorStyle
        );

        // Setting colorChanged lets saveCheckList write the note when only the color differs.
        colorPicker.setOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                applyBackgroundColor(color);
                colorChanged = true;
            }
        });
    }

    /**
     * Inside this method color is the parameter, which hides the field. The field and the title
     * area get the value resolved by AppHelper, while in light mode the items area gets the value
     * as stored. In dark mode both areas use a fixed grey instead.
     */
    private void applyTheme(int color) {
        int resolved = AppHelper.getBackgroundColor(color, this);

        setStatusBarColor(resolved);

        this.color = resolved;

        if (AppHelper.isDarkModeEnabled(this)) {
            titleLayout.setBackgroundColor(
                    getResources().getColor(R.color.colorBorderGrey));
            itemsLayout.setBackgroundColor(
                    getResources().getColor(R.color.colorBorderGrey));
        } else {
            titleLayout.setBackgroundColor(resolved);
            itemsLayout.setBackgroundColor(color);
        }
    }

    private void loadDefaultColor() {
        SharedPreferences colorsPrefs = getSharedPreferences(PREFS_COLORS,
                Context.MODE_PRIVATE);
        // Falls back to the first palette entry; if the stored default is not in the palette,
        // applyBackgroundColor changes nothing and color keeps the stored value as it is.
        color = colorsPrefs.getInt(PREF_DEFAULT_COLOR, backgroundColorsArray[0]);
        applyBackgroundColor(color);
    }

    private void saveCheckList() {
        final String title = titleEditText.getText().toString();
        final long timestamp = System.currentTimeMillis() / 1000;

        // A list with no items is never stored, so a new empty list keeps positionId -1.
        if (items.isEmpty()) {
            return;
        }

        // Item taps and additions set changed directly; otherwise the adapter is asked whether it
        // made edits of its own.
        if (!changed) {
            changed = adapter.hasChanges();
        }

        // For a new list originalTitle is empty, so any typed title counts as a change.
        if (!originalTitle.equals(title) || changed || colorChanged) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (positionId >= 0) {
                        checkList.setId(positionId);
                    }
                    else {
                        // New ids continue from the largest stored note id: with notes up to 7 the
                        // list becomes 8, and positionId is set so the next save updates the same
                        // note.
                        Number maxId = realm.where(Note.class).max(COLUMN_ID);
                        int nextId = (maxId == null) ? 1 : maxId.intValue() + 1;
                        checkList.setId(nextId);
                        positionId = nextId;
                    }
                    checkList.setTitle(title);
                    checkList.setDate(timestamp);
                    checkList.setSynced(false);
                    checkList.setColor(color);
                    checkList.setCheckList(true);
                    checkList.setCheckListItems(items);
                    checkList.setHidden(false);
                    checkList.setTrash(false);
                    checkList.setPinned(isPinned);

                    // Inserts or replaces by id, so every field of the stored note takes the
                    // values set above.
                    realm.copyToRealmOrUpdate(checkList);
                }
            });

            bumpPinnedNote();


            Log.d(TAG, "execute: added check list successfully");
        }
    }

    private void saveToNote() {
        String nTitle = titleEditText.getText().toString().trim();
        String nBody = buildItemsText();

        // Passes the trimmed title, the bulleted text and the items; positionId is still -1 here
        // for a list that was never saved.
        AppHelper.updateWidgetsForPosition(this, getSharedPreferences("prefs_note", MODE_PRIVATE), positionId, nTitle, nBody, items);
    }

    private void applyBackgroundColor(int argbValue) {
        // Finds the picked color's index in the background palette and uses the same index in the
        // apply palette, so the two arrays must be parallel. For example, picking
        // backgroundColorsArray[2] stores applyColorsArray[2] in color and shows it in the items
        // area, while the picked color goes to the title area.
        int position = -1;
        for (int i = 0; i < backgroundColorsArray.length; i++) {
            if (argbValue == backgroundColorsArray[i]) {
                position = i;
                break;
            }
        }
        // Colors outside the palette are ignored
        if (position < 0) {
            return;
        }
        setStatusBarColor(argbValue);

        color = applyColorsArray[position];

        if (AppHelper.isDarkModeEnabled(this)) {
            titleLayout.setBackgroundColor(
                    getResources().getColor(R.color.colorBorderGrey));
            itemsLayout.setBackgroundColor(
                    getResources().getColor(R.color.colorBorderGrey));
        } else {
            titleLayout.setBackgroundColor(argbValue);
            itemsLayout.setBackgroundColor(applyColorsArray[position]);
        }
    }

    private void setStatusBarColor(@ColorInt int color) {
        // Bar colors exist only from API 21; clearing the translucent flag and drawing bar
        // backgrounds are needed for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);

            // In dark mode the navigation bar keeps a fixed settings color instead of the note
            // color.
            if (AppHelper.isDarkModeEnabled(this)) {
                window.setNavigationBarColor(
                        getResources().getColor(R.color.colorBackgroundSetting));
            } else {
                window.setNavigationBarColor(color);
            }
        }
    }

    private void incrementAdsCounter() {
        // Counts every onCreate, including re-creation after a configuration change; apply writes
        // in the background.
        int currentCount = adsPrefs.getInt(KEY_ADS_COUNTER, 0);
        int adsCount = currentCount + 1;

        SharedPreferences.Editor editor = adsPrefs.edit();
        editor.putInt(KEY_ADS_COUNTER, adsCount);
        editor.apply();
    }

    private void stopFloatingWidget() {
        if (FloatingWidgetNote.isRunning()) {
            Intent stopFabIntent = new Intent(getApplicationContext(),
                    FloatingWidgetNote.class);
            stopService(stopFabIntent);
        }
    }

    // Refreshes the timestamp of the pinned note with the highest id
    private void bumpPinnedNote() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // max is not null here because saveCheckList has just stored a note.
                int maxId = realm.where(Note.class).max(COLUMN_ID).intValue();
                // Walks ids downward from the largest. Only the first pinned note found is
                // touched, at the cost of one query per missing or unpinned id.
                for (int id = maxId; id > 0; id--) {
                    RealmQuery<Note> idQuery = realm.where(Note.class)
                            .equalTo(COLUMN_ID, id);
                    Note note = idQuery.findFirst();
                    if (note != null) {
                        if (note.isPinned()) {

                            // Now plus one second is later than the date this save just wrote; if
                            // this list is itself the highest pinned note, it is the one updated.
                            note.setDate(System.currentTimeMillis() / 1000 + 1);
                            realm.copyToRealmOrUpdate(note);
                            break;
                        }
                    }
                }
            }
        });
    }

    private void showAddItemDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(CheckListActivity.this, R.style.DialogTheme));

        LinearLayout container = new LinearLayout(CheckListActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not density-independent units.
        lp.setMargins(60, 0, 60, 0);

        final EditText editText = new EditText(CheckListActivity.this);
        container.addView(editText, lp);

        builder.setView(container);
        builder.setTitle(getResources().getString(R.string.dialog_checklist_title));
        builder.setNegativeButton(getResources().getString(R.string.dialog_checklist_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // This listener is replaced after show, below.
        builder.setNeutralButton(getResources().getString(R.string.dialog_checklist_next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // Adds the text, and the dialog then closes like any builder button.
        builder.setPositiveButton(getResources().getString(R.string.dialog_checklist_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                addItem(editText);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The "next" button adds the item and keeps the dialog open for another one
        Button addNextButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // getButton returns the button only after show, and a listener set on the button itself is
        // not followed by the automatic dismiss.
        addNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItem(editText);
                // Clearing the field readies it for the next item; addItem ignores empty entries
                // anyway.
                editText.getText().clear();
            }
        });

    }

    private void addItem(final EditText editText) {
        final String itemText = editText.getText().toString().trim();

        // Blank or whitespace-only text adds nothing.
        if (itemText.isEmpty()) {
            return;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Ids come from the largest id among all checklist items in Realm, not just this
                // list, so they stay unique across notes; the first item ever gets 1.
                Number maxId = realm.where(CheckListItem.class).max(COLUMN_ID);
                Log.d(TAG, "execute: maxid: " + maxId);
                int nextId = (maxId == null) ? 1 : maxId.intValue() + 1;
                Log.d(TAG, "execute: nextid: " + nextId);

                // The item is managed from creation, while items stays an in-memory list until
                // saveCheckList stores it with the note.
                CheckListItem item = realm.createObject(CheckListItem.class, nextId);
                item.setText(itemText);
                item.setChecked(false);

                items.add(item);

                adapter.notifyDataSetChanged();
                changed = true;

                Log.d(TAG, "execute: added item successfully");
            }
        });
    }

    // Builds a bulleted text of the items; span collects start and end offsets of checked items
    private String buildItemsText() {
        final StringBuilder itemsBuilder = new StringBuilder();

        // A new list on each call, so offsets never pile up across calls.
        span = new ArrayList<>();

        // Example: an unchecked "Milk" then a checked "Eggs" give "• Milk", a line break, "•
        // Eggs", and span [9, 13]. Each bullet prefix is two characters, and the offsets surround
        // only the item text, not the bullet.
        for (int i = 0; i < items.size(); i++) {
            final String dottedItem = "\u2022 ";
            itemsBuilder.append(dottedItem);

            boolean isChecked = items.get(i).isChecked();
            String text = items.get(i).getText();

            if (isChecked) {
                span.add(itemsBuilder.length());
                itemsBuilder.append(text);
                span.add(itemsBuilder.length());
            } else {
                itemsBuilder.append(text);
            }

            // No line break follows the last item.
            if (i != items.size() - 1) {
                itemsBuilder.append("\n");
            }
        }
        return itemsBuilder.toString();
    }

    private void showColorPicker() {

        // Hides the keyboard so it does not cover the picker; without a focused view there is
        // nothing to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        colorPicker.show(getFragmentManager(), "Color_Picker");
    }
}
