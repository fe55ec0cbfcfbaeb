// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException (the Realm
// replacement in stubs/): the stored schema does not fit the model classes.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        // The path joins the message here; Realm instead keeps it for getPath().
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
