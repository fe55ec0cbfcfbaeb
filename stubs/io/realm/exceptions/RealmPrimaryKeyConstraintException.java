// Stand-in for Realm Java's io.realm.exceptions.RealmPrimaryKeyConstraintException (the Realm
// replacement in stubs/): an object with that primary key is already stored.
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends RuntimeException {
    public RealmPrimaryKeyConstraintException(String detailMessage) {
        super(detailMessage);
    }
}
