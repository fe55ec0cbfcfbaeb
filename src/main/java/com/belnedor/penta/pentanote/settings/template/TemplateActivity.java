/*
 * Keeps one note template (a title, a body and an on/off switch) in a private SharedPreferences
 * file, and manages a list of saved templates stored as Realm TemplateRecord rows. Startup binds
 * the views, restores the saved title, body, selected id and switch state, and loads every record
 * into templateList in id order. templateList, the Realm instance and selectedId are shared by the
 * edit, add and delete paths, and the picker dialog is handed the same list. Choices and deletions
 * arrive as TemplateViewModel LiveData values. Dictation and an emoji popup both write into the
 * body field.
 */
package com.belnedor.penta.pentanote.settings.template;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.belnedor.penta.pentanote.R;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.TemplateRecord;
import template.TemplateDialog;
import template.TemplateItem;
import template.TemplateViewModel;
import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class TemplateActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Keys inside the PREFS_NAME file: switch state, selected record id, and the current title and
     * body.
     */
    public static String KEY_STATUS = "key_status";
    public static String KEY_ID = "key_id";
    public static String KEY_TITLE = "key_title";
    public static String KEY_BODY = "key_body";
    public static String PREFS_NAME = "PREF_NOTE_TEMPLATE";
    /**
     * Mirrors KEY_STATUS and the switch; a click flips the switch by itself, and this flag follows
     * it in toggleEnabled.
     */
    private boolean enabled;
    /**
     * True while the fields are unlocked; leaving this mode is what saves.
     */
    private boolean editing = false;
    private ImageView editButton;
    private ImageView emojiButton;
    private EditText titleEditText;
    private EmojiEditText bodyEditText;
    private SwitchCompat enableSwitch;
    private RelativeLayout toolEditLayout;
    private Realm realm;
    private SharedPreferences preferences;
    /**
     * Id of the Realm record the fields are tied to; -1 means none, and updateTemplate then writes
     * nothing to Realm.
     */
    private int selectedId = -1;
    /**
     * In-memory copy of the Realm records, kept in step by hand on add, edit and delete so the
     * dialog never has to reload.
     */
    private List<TemplateItem> templateList;
    private FirebaseAnalytics analytics;
    private Intent speechIntent;

    private String TAG = "TemplateActivity";
    // Request code for the speech recognition result
    private int RECORD_CODE = 3000;
    private TemplateViewModel viewModel;

    private EmojiPopup emojiPopup;
    private ViewGroup rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        // The order matters: logEvent needs analytics, and bindViews must run before the observers
        // and restorePreferences because it assigns viewModel, preferences, the views and realm.
        initAnalytics();
        setupToolbar();
        bindViews();
        observeSelection();
        observeDeletion();
        restorePreferences();
        loadTemplates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in bindViews.
        realm.close();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the dictation request code with a data Intent is handled.
        if (requestCode == RECORD_CODE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String content = bodyEditText.getText().toString().trim();
            // Appends the first recognised phrase on a new line after the trimmed body, e.g. body
            // "milk " and result "bread" gives "milk\nbread"; an empty body just becomes "bread".
            bodyEditText.setText(content.isEmpty() ? result.get(0) : content + "\n" + result.get(0));
        }
    }

    private void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(getResources().getString(R.string.item_setting_note_template));
        setSupportActionBar(myToolbar);
        // The up arrow sends android.R.id.home, which onOptionsItemSelected handles by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    private void bindViews() {
        viewModel = new ViewModelProvider(this)
                .get(TemplateViewModel.class);
        rootView = findViewById(R.id.activity_template_root_view);
        CardView cardView = findViewById(R.id.card_select_template);
        titleEditText = findViewById(R.id.etTitleTemplate);
        bodyEditText = findViewById(R.id.etBodyTemplate);
        enableSwitch = findViewById(R.id.switch_enable_template);
        toolEditLayout = findViewById(R.id.relative_layout_tool_edit_template);
        editButton = findViewById(R.id.imv_edit_template);
        emojiButton = findViewById(R.id.imv_emoji_edit_template);
        ImageView resetButton = findViewById(R.id.imv_reset_template);
        ImageView addButton = findViewById(R.id.imv_add_template);
        ImageView recordButton = findViewById(R.id.imv_record_edit_template);
        // Opened once per activity and reused by every transaction here; released in onDestroy.
        realm = Realm.getDefaultInstance();
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        templateList = new ArrayList<>();
        cardView.setOnClickListener(this);
        enableSwitch.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        // hasFocus is not checked, so the cursor is shown on gaining and on losing focus;
        // toggleEditMode hides it again on leaving edit mode.
        bodyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                bodyEditText.setCursorVisible(true);
            }
        });
        setupEmojiKeyboard();
        setupSpeechIntent();
        AppHelper.setBarColors(this, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.switch_enable_template:
                // Turning on with a blank body (e.g. only spaces) is refused; the switch has
                // already flipped itself, so it is set back to off. Turning off is always allowed.
                if (!enabled && bodyEditText.getText().toString().trim().isEmpty()) {
                    enableSwitch.setChecked(false);
                    Toast.makeText(this,
                            getResources().getString(R.string.toast_content_template_not_empty),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                toggleEnabled();
                break;

            case R.id.imv_reset_template:
                confirmReset();
                break;

            case R.id.card_select_template:
                logEvent("view_template_dialog", "ViewTemplateDialog");
                showTemplateDialog();
                break;

            case R.id.imv_edit_template:
                // Only leaving edit mode is blocked, and only when a stored template is selected
                // and the body is blank; with no selection a blank body can still be saved to
                // preferences.
                if (editing && selectedId > -1 && bodyEditText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this,
                            getResources().getString(R.string.toast_content_template_not_empty),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                toggleEditMode();
                break;

            case R.id.imv_add_template:
                // An empty body is refused before the confirm dialog is shown.
                if (bodyEditText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this,
                            getResources().getString(R.string.toast_content_template_not_empty),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmAddTemplate();
                break;

            case R.id.imv_emoji_edit_template:
                emojiPopup.toggle();
                break;

            case R.id.imv_record_edit_template:
                requestRecordPermission();
                break;
        }
    }

    private void toggleEnabled() {
        enabled = !enabled;
        // The new state is written at once, apart from the title and body, which are saved only on
        // leaving edit mode.
        saveEnabledState(enabled);
        Toast.makeText(this,
                enabled ? getResources().getString(R.string.toast_enable_template) :
                        getResources().getString(R.string.toast_disable_template),
                Toast.LENGTH_SHORT).show();
    }

    private void confirmReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.tv_ask_reset_template));
        builder.setPositiveButton(getResources().getString(R.string.tv_yes_new_template), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetTemplate();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.tv_no_new_template), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void resetTemplate() {
        // Clears the fields and selection in memory; Realm records, templateList and the edit mode
        // are left as they are.
        titleEditText.getText().clear();
        bodyEditText.getText().clear();
        enableSwitch.setChecked(false);
        enabled = false;
        selectedId = -1;
        SharedPreferences.Editor editor = preferences.edit();
        // clear() drops every key in the PREF_NOTE_TEMPLATE file, not just the four written here,
        // so a restart comes back disabled with no selection.
        editor.clear();
        editor.apply();
        logEvent("reset_template_setting", "ResetTemplateSetting");
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        // analytics must be assigned before this first event.
        logEvent("view_default_template_activity","ViewDefaultTemplateActivity");
    }

    private void setupEmojiKeyboard() {
        // The emoji, record and other edit tools stay hidden until edit mode shows them.
        toolEditLayout.setVisibility(View.GONE);
        // The popup sits over rootView and types into bodyEditText; its shown and dismissed
        // callbacks swap the button icon between a keyboard and an emoji.
        emojiPopup = EmojiPopup.Builder
                .fromRootView(rootView)
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emojiButton.setImageResource(R.drawable.ic_keyboard_edit);
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.drawable.ic_emoji_editor);
                    }
                })
                .build(bodyEditText);
    }

    private void setupSpeechIntent() {
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The language comes from the default locale at the time this intent is built, not at the
        // time recognition runs. Recognisers read it as a language tag string.
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
    }

    private void loadTemplates() {
        // Sorted by id; since addTemplate uses max id plus one, ascending id follows the order in
        // which templates were added.
        RealmResults<TemplateRecord> templates = realm.where(TemplateRecord.class)
                .sort("id", Sort.ASCENDING)
                .findAll();
        if (templates != null) {
            for (TemplateRecord t : templates) {
                // The stored id is narrowed to int to fit TemplateItem and the int selectedId.
                templateList.add(new TemplateItem((int) t.getId(), t.getTitle(), t.getBody()));
            }
        }
    }

    private void toggleEditMode() {
        editing = !editing;
        // While editing, the button shows a save icon, since the next press saves.
        editButton.setImageDrawable(editing ?
                getResources().getDrawable(R.drawable.ic_save_template) :
                getResources().getDrawable(R.drawable.ic_edit_note));
        if (editing) {
            titleEditText.setEnabled(true);
            bodyEditText.setEnabled(true);
            bodyEditText.setCursorVisible(true);
            toolEditLayout.setVisibility(View.VISIBLE);
        } else {
            titleEditText.setEnabled(false);
            bodyEditText.setEnabled(false);
            toolEditLayout.setVisibility(View.GONE);
            bodyEditText.setCursorVisible(false);
            AppHelper.hideKeyboard(this, bodyEditText);
            // Preferences are written first and the Realm record second; both read the current
            // trimmed field text. With no selection only the preferences change.
            savePreferences();
            updateTemplate();
            Toast.makeText(this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
        }
    }

    private void restorePreferences() {
        // Defaults on first run: disabled, no selection, empty title and body.
        enabled = preferences.getBoolean(KEY_STATUS, false);
        enableSwitch.setChecked(enabled);
        selectedId = preferences.getInt(KEY_ID, -1);
        String savedTitle = preferences.getString(KEY_TITLE, "");
        String savedBody = preferences.getString(KEY_BODY, "");
        // Empty saved values leave whatever text the layout already has.
        if (!savedTitle.isEmpty()) {
            titleEditText.setText(savedTitle);
        }
        if (!savedBody.isEmpty()) {
            bodyEditText.setText(savedBody);
        }
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        // Storing the id lets the selection survive a restart and tie later saves to the same
        // record.
        editor.putInt(KEY_ID, selectedId);
        editor.putString(KEY_TITLE, titleEditText.getText().toString().trim());
        editor.putString(KEY_BODY, bodyEditText.getText().toString().trim());
        editor.apply();
    }

    private void updateTemplate() {
        // No selected record means nothing to write back to Realm.
        if (selectedId == -1) {
            return;
        }
        // Updates the in-memory copy so the dialog shows the new text without reading Realm again.
        for (TemplateItem t : templateList) {
            if (t.getId() == selectedId) {
                t.setTitle(titleEditText.getText().toString().trim());
                t.setBody(bodyEditText.getText().toString().trim());
            }
        }
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // copyToRealmOrUpdate matches on the primary key: it replaces the whole record
                // with this id, or creates it if no record with that id exists.
                TemplateRecord template = new TemplateRecord();
                template.setId(selectedId);
                template.setTitle(titleEditText.getText().toString().trim());
                template.setBody(bodyEditText.getText().toString().trim());
                realm.copyToRealmOrUpdate(template);
            }
        });
    }

    private void saveEnabledState(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_STATUS, enabled);
        editor.apply();
    }

    private void startSpeechRecognition() {
        try {
            // If no app can handle speech recognition, startActivityForResult throws; the message
            // is shown instead of crashing.
            startActivityForResult(speechIntent, RECORD_CODE);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void requestRecordPermission() {
        // Asks for RECORD_AUDIO at runtime through Dexter; only a grant starts dictation.
        Dexter.withContext(this)
                .withPermission(android.Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startSpeechRecognition();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.record_audio_permission_denied),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes on to the system prompt without showing a custom rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void observeSelection() {
        viewModel.getSelectedTemplate().observe(this, new Observer<TemplateItem>() {
            @Override
            public void onChanged(TemplateItem templateItem) {
                // A null value is ignored; a template overwrites the fields, including any unsaved
                // edits, and becomes the selection.
                if (templateItem != null) {
                    selectedId = templateItem.getId();
                    titleEditText.setText(templateItem.getTitle());
                    bodyEditText.setText(templateItem.getBody());
                    // The choice is saved to preferences at once, but not to Realm, and the edit
                    // mode is not changed.
                    savePreferences();
                }
            }
        });
    }

    private void observeDeletion() {
        viewModel.getDeletedTemplateId().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(final Integer id) {
                // A value of -1 means no deletion and is ignored. If no record has this id,
                // templateList is left untouched. Deleting the selected template drops the
                // selection, so a later save does not write the template back.
                if (id == -1) {
                    return;
                }
                // The selection is dropped and saved before the record is removed, so preferences
                // never point at a missing id.
                if (id == selectedId) {
                    selectedId = -1;
                    savePreferences();
                }
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Lookup, delete and list removal share one transaction; e.g. ids [1, 3,
                        // 4] with id 3 leave the list as [1, 4].
                        TemplateRecord template = realm.where(TemplateRecord.class)
                                .equalTo("id", id)
                                .findFirst();
                        if (template == null) {
                            return;
                        }
                        template.deleteFromRealm();
                        for (int i = 0; i < templateList.size(); i++) {
                            if (templateList.get(i).getId() == id) {
                                templateList.remove(i);
                            }
                        }
                    }
                });
            }
        });
    }

    private void showTemplateDialog() {
        // The dialog gets the same list object, so later adds and deletes here show up in it.
        new TemplateDialog(this, viewModel, templateList).show();
    }

    private void addTemplate() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Reading the max and creating the row in one transaction keeps the id unique: no
                // rows gives null and id 1, and ids {1, 2, 5} give 6.
                Number maxId = realm.where(TemplateRecord.class).max("id");
                int id = maxId == null ? 1 : maxId.intValue() + 1;
                String title = titleEditText.getText().toString().trim();
                String content = bodyEditText.getText().toString().trim();
                // createObject takes the primary key value directly, so the id is fixed before the
                // title and body are set.
                TemplateRecord template = realm.createObject(TemplateRecord.class, id);
                template.setTitle(title);
                template.setBody(content);
                // The new template is added to the list but not selected; selectedId and the
                // preferences keep pointing at the previous one.
                templateList.add(new TemplateItem(id, title, content));
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.toast_added_template),
                        Toast.LENGTH_SHORT).show();
            }
        });
        logEvent("add_new_template_setting", "AddNewTemplateSetting");
    }

    private void confirmAddTemplate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.tv_ask_add_new_template));
        builder.setPositiveButton(getResources().getString(R.string.tv_yes_new_template), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                addTemplate();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.tv_no_new_template), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; every menu item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Logs eventName with the button tag stored under "btn_id"; needs analytics from
     * initAnalytics.
     */
    private void logEvent(String btnId, String eventName) {
        Bundle params = new Bundle();
        params.putString("btn_id", btnId);
        analytics.logEvent(eventName, params);
    }
}
