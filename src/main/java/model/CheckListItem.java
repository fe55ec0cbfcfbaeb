/*
 * Stores a checklist line's text and whether it is ticked, keyed by a Realm primary key.
 */
package model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One line of a checklist note. Ids are unique across all notes: a new item takes the largest
 * stored id plus one.
 */
public class CheckListItem extends RealmObject {
    /**
     * Realm rejects a second object with the same primary key, which is why new items need the
     * max-plus-one id.
     */
    @PrimaryKey
    private int id;
    private String text;
    private boolean checked;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
