/*
 * Shows the trashed notes as a live Realm query and switches between the list and an empty message
 * as that query gains or loses rows. The Realm opened in onCreate serves both the query and the
 * list adapter. It stays open until onDestroy, which first detaches the adapter and the listener
 * and then closes it.
 */
package com.belnedor.penta.pentanote.trash;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;

import app.notes.ui.NoteListAdapter;
import app.util.LocaleContextWrapper;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import model.Note;

/**
 * The notes in the trash, newest first. A long press on a note offers to restore it to its list
 * or to delete it for good.
 */
public class TrashActivity extends AppCompatActivity {

    private Realm realm;
    private RealmResults<Note> notes;
    private RecyclerView list;
    private TextView emptyView;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity uses it, so the resources it loads
        // follow the locale LocaleContextWrapper chooses.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);
        realm = Realm.getDefaultInstance();

        emptyView = findViewById(R.id.tv_empty_trash);
        list = findViewById(R.id.rcv_trash);
        list.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.imv_back_trash).setOnClickListener(v -> finish());

        // The results are live: when a note is restored or deleted it leaves this collection, the
        // adapter's data shrinks and the listener below fires.
        notes = realm.where(Note.class)
                .equalTo("trash", true)
                .sort("date", Sort.DESCENDING)
                .findAll();
        list.setAdapter(new NoteListAdapter(this, notes, realm));
        notes.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Note>>() {
            @Override
            public void onChange(RealmResults<Note> results, OrderedCollectionChangeSet changeSet) {
                updateEmptyState();
            }
        });
        // Sets the first state directly instead of waiting for a change.
        updateEmptyState();
    }

    private void updateEmptyState() {
        emptyView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The adapter and the listener both read the results, which can no longer be used once the
        // Realm is closed, so they are let go first.
        list.setAdapter(null);
        notes.removeAllChangeListeners();
        realm.close();
        super.onDestroy();
    }
}
