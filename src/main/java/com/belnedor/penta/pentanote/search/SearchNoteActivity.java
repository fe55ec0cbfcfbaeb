/*
 * Each text change reruns search. search scans every note outside the trash in memory with
 * matches, collects the ids that hit, and queries those ids again so the adapter gets a sorted
 * RealmResults. The adapter gets the same display settings from preferences as the main list:
 * hidden notes, grid or list layout, and the biometric lock preferences. A null collection empties
 * the list without showing the no-result text.
 */
package com.belnedor.penta.pentanote.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.belnedor.penta.pentanote.R;

import app.notes.list.NoteAdapter;
import app.util.LocaleContextWrapper;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import model.CheckListItem;
import model.Note;

/**
 * Finds the notes outside the trash whose title, body text or checklist items hold the typed text
 * (any letter case), newest first. An encrypted note is matched by its title only. Nothing is
 * listed for an empty text. A tap opens the note as in the main list.
 */
public class SearchNoteActivity extends AppCompatActivity {

    private Realm realm;
    private NoteAdapter noteAdapter;
    private TextView noResultView;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_note);
        realm = Realm.getDefaultInstance();

        // The preferences are read once here, so a change made while this screen is open takes
        // effect only when it is reopened.
        boolean hideNote = getSharedPreferences("PREFS_HIDE_NOTE", Context.MODE_PRIVATE).getBoolean("key_hide_note", false);
        boolean gridMode = getSharedPreferences("PREFS_GRID_VIEW", Context.MODE_PRIVATE).getBoolean("isGridView", false);
        SharedPreferences biometricPrefs = getSharedPreferences("pref_biometric_lock", Context.MODE_PRIVATE);

        noResultView = findViewById(R.id.tv_no_search_result);
        RecyclerView list = findViewById(R.id.rcv_search_note);
        // Two columns in grid mode, a single list otherwise.
        list.setLayoutManager(gridMode ? new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                : new LinearLayoutManager(this));
        // The adapter starts with a null collection, and the search("") call below leaves it that
        // way.
        noteAdapter = new NoteAdapter(this, null, realm, hideNote, gridMode, biometricPrefs);
        list.setAdapter(noteAdapter);

        findViewById(R.id.imv_back_search).setOnClickListener(v -> finish());
        EditText searchEdit = findViewById(R.id.edt_search_note);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        // This call sets the list and the no-result text to their empty-query state.
        search("");
    }

    private void search(String text) {
        // Spaces at the ends are dropped and the case is folded with the root locale, so "  Milk "
        // matches "milk" and "MILK". Inner spaces stay, so "buy milk" needs those words in that
        // order.
        String word = text.trim().toLowerCase(Locale.ROOT);
        RealmResults<Note> results = null;
        if (!word.isEmpty()) {
            List<Long> ids = new ArrayList<>();
            // Every note outside the trash is loaded and checked in Java, because matching runs on
            // the preview text made by NoteAdapter and not on stored fields.
            for (Note note : realm.where(Note.class).equalTo("trash", false).findAll()) {
                if (matches(note, word)) ids.add(note.getId());
            }
            // The second query by id gives the hits ordered newest first by date, as a
            // RealmResults the adapter takes.
            results = realm.where(Note.class)
                    .in("id", ids.toArray(new Long[0]))
                    .sort("date", Sort.DESCENDING)
                    .findAll();
        }
        noteAdapter.setCollection(results);
        // The no-result text shows only for a non-empty query with no hits; an empty query hides
        // it.
        noResultView.setVisibility(results != null && results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Matches the text the list shows: the title, a checklist's items, a text note's body without its markup. */
    private static boolean matches(Note note, String word) {
        if (holds(note.getTitle(), word)) return true;
        // For an encrypted note the check stops after the title, so its body and checklist are
        // never read.
        if (note.isEncrypted()) return false;
        if (note.isCheckList()) {
            for (CheckListItem item : note.getCheckListItems()) {
                if (holds(item.getText(), word)) return true;
            }
            // A checklist is matched on its items only, never on its body.
            return false;
        }
        // The body is first turned into the list's preview text, so markup in the stored body is
        // never matched. The second argument is true when the note has no font style.
        return holds(NoteAdapter.toPreviewText(note.getBody(), note.getFontStyle() == null), word);
    }

    private static boolean holds(String text, String word) {
        // A null title or text never matches. Both sides are lowercased with the same root locale,
        // so they compare alike.
        return text != null && text.toLowerCase(Locale.ROOT).contains(word);
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }
}
