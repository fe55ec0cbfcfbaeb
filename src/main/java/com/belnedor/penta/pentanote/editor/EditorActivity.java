/*
 * Screen that creates or edits one note stored in Realm. onCreate takes the note id and edit mode
 * from the intent or the saved state, builds the views, applies the default color, then loads the
 * stored note's text, color and pinned flag over it. Colors chosen in the picker go through a
 * palette that maps each shown color to the color stored for the body. saveNote writes the note
 * when the trimmed body is non-empty and the text or color changed, then moves the date of the
 * highest-id pinned note ahead; it runs from onDestroy and, for a note not yet stored, from
 * onSaveInstanceState. One Realm instance, opened in initViews and closed in onDestroy, serves
 * every database method.
 */
package com.belnedor.penta.pentanote.editor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.color.picker.ColorPickerDialog;
import com.belnedor.penta.pentanote.color.picker.ColorPickerSwatch.OnColorSelectedListener;
import com.belnedor.penta.pentanote.main.FloatingWidgetNote;

import model.Note;
import app.util.AppHelper;
import app.util.LocaleContextWrapper;
import util.UndoRedoManager;

import io.realm.Realm;
import io.realm.RealmQuery;

public class EditorActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText bodyEditText, titleEditText;
    private Realm realm;
    /**
     * -1 marks a note not yet stored; saveNote replaces it with the assigned id, and
     * onSaveInstanceState carries it across re-creation.
     */
    private long noteId = -1;
    /**
     * Baseline for change detection in saveNote; empty for a new note, so any non-empty body
     * counts as a change. These are set only in loadNote, so after a save later calls still
     * compare against the loaded text and may write again, always under the same id.
     */
    private String originalTitle = "";
    private String originalBody = "";
    private RelativeLayout bodyLayout, titleLayout, emojiBar;
    /**
     * Parallel arrays: entry i of backgroundColors is the palette color shown in the picker and on
     * the title, entry i of applyColors is the body color stored with the note.
     */
    private int[] backgroundColors;
    private int[] applyColors;
    private int backgroundColor;
    private ColorPickerDialog colorPicker;
    private Note currentNote;
    /**
     * editMode defaults to true, so a screen opened without extras starts editable; colorChanged
     * forces a save even when the text is unchanged; starred comes from the stored note and is
     * written back as its pinned flag.
     */
    private boolean editMode = true, colorChanged = false, starred = false;
    private ImageView editModeIcon;
    private UndoRedoManager undoRedoHelper;
    private SharedPreferences autoLinkPrefs, adsPrefs;
    private FirebaseAnalytics analytics;

    // Build note object ready to save it to database
    private void saveNote() {
        // Both values are trimmed, so a body of only whitespace counts as empty and nothing is
        // saved.
        final String title = titleEditText.getText().toString().trim();
        final String body = bodyEditText.getText().toString().trim();
        // Integer division drops the milliseconds, e.g. 5,999 ms becomes 5 s.
        final long date = System.currentTimeMillis() / 1000; // make timestamp in seconds instead of millisecond

        Log.d("EditorActivity", "saveNote: date " + date);
        // notes with empty body aren't saved and ignored
        if (body.isEmpty()) return;
        // With unchanged trimmed text and no color pick, nothing is written and no toast shows.
        if (!originalTitle.equals(title) || !originalBody.equals(body) || colorChanged) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    long id;
                    // An existing note keeps its id, so the save updates it in place.
                    if (noteId >= 0) {
                        id = noteId;
                    } else {
                        // new note gets the next id after the highest stored one
                        Number maxId = realm.where(Note.class).max("id");
                        // E.g. a highest stored id of 7 gives 8; with no notes, max returns null
                        // and the first id is 1.
                        id = maxId != null ? maxId.intValue() + 1 : 1;
                    }
                    // currentNote is one unmanaged object reused for every save; all its fields
                    // are rewritten here, so a saved note is always unarchived, unlocked and out
                    // of the trash.
                    currentNote.setId(id);
                    // Keeping the id means the next save, from onSaveInstanceState or onDestroy,
                    // updates this record instead of creating another.
                    noteId = id;
                    currentNote.setTitle(title);
                    currentNote.setBody(body);
                    currentNote.setDate(date);
                    currentNote.setColor(backgroundColor);
                    currentNote.setArchived(false);
                    currentNote.setLocked(false);
                    currentNote.setTrash(false);
                    currentNote.setPinned(starred);
                    realm.copyToRealmOrUpdate(currentNote); // update object data to realm
                }
            });
            // Runs after the transaction has committed, so the note just saved is visible and the
            // store is not empty.
            bumpLatestNote();
            Toast.makeText(this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
        }
    }

    private void readIntentExtras() {
        Log.d("EditorActivity", "getBundle: called");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys fall back to -1, a new note, and to edit mode on.
            noteId = extras.getLong("position_id", -1);
            editMode = extras.getBoolean("is_edit_mode", true);
            Log.d("EditorActivity", "getBundle: position " + noteId);
            Log.d("EditorActivity", "getBundle: edit mode " + editMode);
        }
    }

    private void setupColorPicker() {
        colorPicker = ColorPickerDialog.newInstance(
                R.string.title_color_picker, // title id
                backgroundColors, // list of colors
                0,
                4,
                1
        );
        colorPicker.setOnColorSelectedListener(new OnColorSelectedListener() { // override only 1 method from the listener
            @Override
            public void onColorSelected(int colorSelected) {
                // Flagging the change makes saveNote write even when the text did not change.
                setBackgroundColorFromPalette(colorSelected);
                colorChanged = true;
            }
        });
    }

    private void initViews() {

        bodyEditText = findViewById(R.id.etBody);
        titleEditText = findViewById(R.id.etTitle);

        editModeIcon = findViewById(R.id.imv_edit_mode);
        ImageView backgroundEditModeIcon = findViewById(R.id.imv_background_edit);

        ImageView undoEdit = findViewById(R.id.imv_undo_edit);
        ImageView redoEdit = findViewById(R.id.imv_redo_edit);
        emojiBar = findViewById(R.id.rEmojiBar);

        // Layout
        titleLayout = findViewById(R.id.rEditTitle);
        bodyLayout = findViewById(R.id.rBodyLayout);

        // Array of color
        backgroundColors = getResources().getIntArray(R.array.arr_background);
        applyColors = getResources().getIntArray(R.array.arr_color_apply);

        // Background Note
        backgroundEditModeIcon.setOnClickListener(this);

        // instance realm & helpers
        realm = Realm.getDefaultInstance();
        // The Realm instance opened here is used by loadNote, saveNote and bumpLatestNote, so
        // initViews must run before any of them.
        currentNote = new Note();
        autoLinkPrefs = getSharedPreferences("PREFS_AUTO_LINK", MODE_PRIVATE);
        adsPrefs = getSharedPreferences("PREFS_ADS", MODE_PRIVATE);

        setupColorPicker();

        // setup keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The cursor is made visible on any focus change, whether gaining or losing focus.
        bodyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((EditText) v).setCursorVisible(true);
            }
        });

        // Init undo redo
        undoRedoHelper = new UndoRedoManager(bodyEditText);

        // button listener
        titleEditText.setOnClickListener(this);

        editModeIcon.setOnClickListener(this);
        undoEdit.setOnClickListener(this);
        redoEdit.setOnClickListener(this);

        // Runs before loadNote, so the edit-mode state depends only on the intent extras.
        applyEditModeState();

        // Sets the default color first; loadNote overrides it for an existing note, so only a new
        // note keeps the settings default.
        loadDefaultColor();

        applyFontSize();
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("view_editor_activity", "ViewEditorActivity");
    }

    private void loadNote() {
        // Check for existing note & load it
        if (noteId >= 0) {
            RealmQuery<Note> query = realm.where(Note.class); // get all notes
            query.equalTo("id", noteId); // find corresponding note by it's id
            // If the id matches no stored note, the fields stay empty and the default color stays,
            // and the first save writes under that same id.
            Note note = query.findFirst();

            if (note != null) {
                originalTitle = note.getTitle();
                originalBody = note.getBody();
                backgroundColor = note.getColor();

                starred = note.isPinned();

                titleEditText.setText(originalTitle);
                bodyEditText.setText(originalBody);

                applyBackgroundColor(backgroundColor);
            }
        }
    }

    private void applyBackgroundColor(int color) {
        // The title and status bar get the resolved color and it becomes the value saved; the body
        // gets the raw argument. In dark mode both layouts use a fixed grey instead.
        int resolvedColor = AppHelper.getBackgroundColor(color, this);
        applyStatusBarColor(resolvedColor);
        backgroundColor = resolvedColor;
        if (AppHelper.isDarkModeEnabled(this)) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.colorBorderGrey));
            bodyLayout.setBackgroundColor(getResources().getColor(R.color.colorBorderGrey));
        } else {
            titleLayout.setBackgroundColor(backgroundColor);
            bodyLayout.setBackgroundColor(color);
        }
    }

    private void loadDefaultColor() {
        // default background color from settings
        SharedPreferences sharedPreferences = getSharedPreferences("PREFS_COLORS", MODE_PRIVATE);
        // Falls back to the first palette color when no default has been set.
        int defaultColor = sharedPreferences.getInt("defaultColor", backgroundColors[0]);
        backgroundColor = defaultColor;
        setBackgroundColorFromPalette(defaultColor);
    }

    private void applyFontSize() {
        SharedPreferences sharedPreferences = getSharedPreferences("PREFS_FONT", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Values 0 to 4 pick tiny through huge, with 2 (medium) as default; any other value
            // leaves the layout's size. Tiny and huge use the integer pixel size, the others the
            // unrounded dimension.
            int defaultFontSize = sharedPreferences.getInt("defaultFont", 2);
            Log.d("EditorActivity", "setFontTextSize: " + defaultFontSize);
            switch (defaultFontSize) {
                case 0:
                    bodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_editor_tiny));
                    break;
                case 1:
                    bodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_editor_small));
                    break;
                case 2:
                    bodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_editor_medium));
                    break;
                case 3:
                    bodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_editor_large));
                    break;
                case 4:
                    bodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_editor_huge));
                    break;
            }
        }
    }

    private void updateNoteWidget() {
        String title = titleEditText.getText().toString().trim();
        String body = bodyEditText.getText().toString().trim();
        // For a note never saved, for example one with an empty body, noteId is still -1 here.
        AppHelper.updateWidgetsForPosition(this, getSharedPreferences("prefs_note", MODE_PRIVATE), noteId, title, body, null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is attached before any resources load, so this screen's strings and
        // layouts resolve through it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
        Log.d("EditorActivity", "attachBaseContext: starting");
    }

    private void showColorPicker() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard so it does not stay open behind the dialog.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        colorPicker.show(getFragmentManager(), "Color_Picker");

    }

    /**
     * Set background note for the color selected from palette
     */
    private void setBackgroundColorFromPalette(int color) {
        // If color is not in the palette nothing changes here; loadDefaultColor sets
        // backgroundColor beforehand so it still has a value. Example: a color equal to
        // backgroundColors[2] shows on the title, while applyColors[2] is shown on the body and
        // kept for saving.
        for (int i = 0; i < backgroundColors.length; i++) {
            if (color == backgroundColors[i]) {
                applyStatusBarColor(color);

                backgroundColor = applyColors[i];
                if (AppHelper.isDarkModeEnabled(this)) {
                    titleLayout.setBackgroundColor(getResources().getColor(R.color.colorBorderGrey));
                    bodyLayout.setBackgroundColor(getResources().getColor(R.color.colorBorderGrey));
                } else {
                    titleLayout.setBackgroundColor(color);
                    bodyLayout.setBackgroundColor(applyColors[i]);
                }
                break;
            }
        }
    }

    // Apply status bar and navigation bar color
    private void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Translucent status must be cleared and system-bar drawing enabled for the window to
            // paint the set colors; below Lollipop the bar colors are left alone.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(color);
            // In dark mode the navigation bar uses a fixed color while the status bar still takes
            // the note color.
            window.setNavigationBarColor(AppHelper.isDarkModeEnabled(this) ?
                    getResources().getColor(R.color.colorBackgroundSetting) : color);
        }
    }

    private void incrementAdsCounter() {
        // Starts from 0 when unset, so the first opening of the editor stores 1; apply writes in
        // the background.
        int adsCount = adsPrefs.getInt("key_ads_counter", 0) + 1;
        SharedPreferences.Editor editor = adsPrefs.edit();
        editor.putInt("key_ads_counter", adsCount);
        editor.apply();
    }

    private void stopFloatingWidget() {
        // The service is stopped only when reported running.
        if (FloatingWidgetNote.isRunning())
            stopService(new Intent(getApplicationContext(), FloatingWidgetNote.class));
    }

    private void applyEditModeState() {
        // When create new note, input cursor show and user can text right away so let's change to edit mode
        if (editMode) {
            editModeIcon.setVisibility(View.GONE);
            titleEditText.setFocusableInTouchMode(true);
            bodyEditText.setFocusableInTouchMode(true);
            emojiBar.setVisibility(View.VISIBLE);

        } else if (autoLinkPrefs.getBoolean("isAutoLink", false)) {
            // In view mode, links become clickable only when the auto-link setting is on;
            // otherwise the body keeps its layout defaults.
            bodyEditText.setAutoLinkMask(Linkify.ALL);
            bodyEditText.setLinkTextColor(getResources().getColor(R.color.colorLink));
            bodyEditText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Sets the date of the newest starred note to one second after now.
     */
    private void bumpLatestNote() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Newest here means highest id. Ids are queried one by one down to 1, gaps are
                // skipped by the null check, and only the first pinned note found changes; if none
                // is pinned nothing changes. This needs at least one stored note, since max
                // returns null on an empty store.
                int maxId = realm.where(Note.class).max("id").intValue();
                for (int i = maxId; i > 0; i--) {
                    RealmQuery<Note> query = realm.where(Note.class);
                    query.equalTo("id", i);

                    Note note = query.findFirst();
                    if (note != null) {
                        if (note.isPinned()) {
                            // Seconds like saveNote's timestamp, so this date is later than the
                            // one saveNote just wrote.
                            note.setDate(System.currentTimeMillis() / 1000 + 1);
                            realm.copyToRealmOrUpdate(note);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * When editcontrol icon clicked, edit control toolbar will appeared
     */
    private void switchToEditMode() {
        // Does nothing when already in edit mode.
        if (!editMode) {
            titleEditText.setFocusable(true);
            titleEditText.setFocusableInTouchMode(true);
            bodyEditText.setFocusable(true);
            bodyEditText.setFocusableInTouchMode(true);
            editModeIcon.setVisibility(View.GONE);
            // Show edit note mode
            emojiBar.setVisibility(View.VISIBLE);

            // disable auto link on edit mode
            if (autoLinkPrefs.getBoolean("isAutoLink", false)) {
                bodyEditText.setAutoLinkMask(0);
                // The mask applies only to text set after it, so the text is set again as a plain
                // String to drop the existing link spans.
                bodyEditText.setText(bodyEditText.getText().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EditorActivity", "onCreate: starting");

        readIntentExtras();
        // A re-created screen keeps the id its new note was saved under in onSaveInstanceState.
        if (savedInstanceState != null)
            noteId = savedInstanceState.getLong("position_id", noteId);

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_editor);

        initViews();

        // Needs the Realm instance and views from initViews.
        loadNote();

        initAnalytics();

        stopFloatingWidget();

        // Counted once per creation, including re-creation after a configuration change.
        incrementAdsCounter();
    }

    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        // btnId is sent as the "btn_id" parameter under the event named eventName.
        analytics.logEvent(eventName, bundle);
    }

    /**Button Listener*/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etTitle:
                titleEditText.setCursorVisible(true);
                break;
            case R.id.imv_edit_mode:
                switchToEditMode();
                break;
            case R.id.imv_undo_edit:
                // Undo and redo do nothing when their history is empty, but the user property is
                // set on every click.
                if (undoRedoHelper.canUndo())
                    undoRedoHelper.undo();
                analytics.setUserProperty("undo", "UndoText");
                break;
            case R.id.imv_redo_edit:
                if (undoRedoHelper.canRedo())
                    undoRedoHelper.redo();
                analytics.setUserProperty("redo", "RedoText");
                break;
            case R.id.imv_background_edit:
                showColorPicker();
                analytics.setUserProperty("change_background", "changeBackgroundInTextMode");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A new note is saved now, so that the re-created screen edits it instead of saving a copy.
        if (noteId < 0)
            saveNote();
        // Stays -1 if the body was empty and nothing was saved.
        outState.putLong("position_id", noteId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Must run before realm.close, which it needs; updateNoteWidget follows so that a newly
        // saved note's id is passed.
        saveNote(); // save note when there's a changes

        // Update Note Widget
        updateNoteWidget();

        realm.close();
        Log.d("EditorActivity", "onDestroy: realm closed");
    }
}
