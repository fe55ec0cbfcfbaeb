package com.belnedor.penta.pentanote;

import android.graphics.Color;

import io.realm.Realm;
import io.realm.RealmList;
import model.CheckListItem;
import model.Note;

/** Puts notes in the app's store the way the editors save them. */
public final class TestNotes {
    private TestNotes() {
    }

    public static Note add(Realm realm, long id, String title, String body, long date) {
        realm.executeTransaction(r -> {
            Note note = new Note();
            note.setId(id);
            note.setTitle(title);
            note.setBody(body);
            note.setDate(date);
            note.setColor(Color.WHITE);
            note.setLabelIds(new RealmList<>());
            note.setCheckListItems(new RealmList<>());
            r.copyToRealmOrUpdate(note);
        });
        return find(realm, id);
    }

    public static Note addChecklist(Realm realm, long id, String title, long date, String... items) {
        add(realm, id, title, "", date);
        realm.executeTransaction(r -> {
            Note note = find(r, id);
            Number max = r.where(CheckListItem.class).max("id");
            int next = max == null ? 1 : max.intValue() + 1;
            for (String text : items) {
                CheckListItem item = r.createObject(CheckListItem.class, next++);
                item.setChecked(text.startsWith("x "));
                item.setText(text.startsWith("x ") ? text.substring(2) : text);
                note.getCheckListItems().add(item);
            }
            note.setCheckList(true);
        });
        return find(realm, id);
    }

    public static void trash(Realm realm, Note note) {
        realm.executeTransaction(r -> note.setTrash(true));
    }

    public static long trashCount(Realm realm) {
        return realm.where(Note.class).equalTo("trash", true).findAll().size();
    }

    public static void update(Realm realm, Runnable change) {
        realm.executeTransaction(r -> change.run());
    }

    public static Note find(Realm realm, long id) {
        return realm.where(Note.class).equalTo("id", id).findFirst();
    }
}
