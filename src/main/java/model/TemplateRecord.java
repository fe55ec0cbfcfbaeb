/*
 * Stores a template's title and body under a long primary key, in the Realm table named
 * CustomTemplateItem rather than after the class.
 */
package model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/** A note template the user wrote in the template settings. */
@RealmClass(name = "CustomTemplateItem")
public class TemplateRecord extends RealmObject {
    /**
     * Realm rejects a second template with the same id, so each new one needs a fresh id.
     */
    @PrimaryKey
    private long id;
    private String title;
    private String body;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
