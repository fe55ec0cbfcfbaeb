/*
 * Stores a label's title and color under an int primary key. The Realm name is LabelItem rather
 * than the class name, so the class can be renamed without touching stored data.
 */
package model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/** A label a note can carry; notes keep the ids of their labels in labelIds. */
@RealmClass(name = "LabelItem")
public class Label extends RealmObject {
    @PrimaryKey
    private int id;
    private String title;
    private int color;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A color int; LabelAdapter uses it as the chip dot's tint.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
