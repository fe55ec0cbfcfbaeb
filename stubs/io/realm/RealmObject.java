// Stand-in for Realm Java's io.realm.RealmObject (the Realm replacement in stubs/). A managed
// object is the instance the store itself holds, so its setters change the stored data; the
// store writes it to the file when the write transaction commits.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient RealmStore realmStore;
    transient boolean removed;

    public final boolean isManaged() {
        return realmStore != null;
    }

    public final boolean isValid() {
        return realmStore == null || (!removed && !realmStore.closed);
    }

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realmStore.delete(this);
    }
}
