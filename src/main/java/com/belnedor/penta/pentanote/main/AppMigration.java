/*
 * Upgrades the local Realm schema to version 7 by adding note fields and creating the label and
 * custom template classes. Each addition checks first whether the field or class already exists. A
 * database from any earlier version therefore gains only what it lacks, and running the steps
 * again changes nothing.
 */
package com.belnedor.penta.pentanote.main;

import android.util.Log;

import androidx.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

class AppMigration implements RealmMigration {
    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        Log.d("Migration", "oldversion: " + oldVersion);

        if (oldVersion < 7) {
            // All the note columns below are added to this one schema object, looked up by its
            // stored class name.
            RealmObjectSchema noteSchema = schema.get("NoteItem");

            if (!noteSchema.hasField("isMarked")) {
                // REQUIRED makes the boxed Boolean column non-nullable.
                noteSchema.addField("isMarked", Boolean.class, FieldAttribute.REQUIRED);
            }

            if (!noteSchema.hasField("labelIds")) {
                // A list of Integer values; LabelAdapter.deleteLabel removes label ids from this
                // list.
                noteSchema.addRealmListField("labelIds", Integer.class);
            }

            if (!schema.contains("LabelItem")) {
                // The label id is an int primary key, matching the Integer values kept in
                // labelIds.
                schema.create("LabelItem")
                        .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String.class)
                        .addField("color", int.class);
            }

            if (!noteSchema.hasField("calendarDate")) {
                // REQUIRED makes the boxed Long column non-nullable, like isMarked.
                noteSchema.addField("calendarDate", Long.class, FieldAttribute.REQUIRED);
            }

            if (!noteSchema.hasField("wallpaperPath")) {
                noteSchema.addField("wallpaperPath", String.class);
            }

            if (!noteSchema.hasField("blur")) {
                noteSchema.addField("blur", float.class);
            }

            if (!noteSchema.hasField("textColor")) {
                noteSchema.addField("textColor", int.class);
            }

            if (!noteSchema.hasField("textAlign")) {
                noteSchema.addField("textAlign", int.class);
            }

            if (!noteSchema.hasField("textSize")) {
                noteSchema.addField("textSize", int.class);
            }

            if (!schema.contains("CustomTemplateItem")) {
                // Template ids use a long primary key, unlike label ids.
                schema.create("CustomTemplateItem")
                        .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String.class)
                        .addField("body", String.class);
            }

            if (!noteSchema.hasField("font")) {
                noteSchema.addField("font", String.class);
            }
        }
    }
}
