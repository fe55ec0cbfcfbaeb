// Stand-in for Realm Java's io.realm.RealmSchema (the Realm replacement in stubs/): the stored
// classes by name.
package io.realm;

public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(store.tables.get(className)) : null;
    }

    public boolean contains(String className) {
        RealmStore.Table t = store.tables.get(className);
        // A class without fields yet counts as absent here; Realm counts it.
        return t != null && !t.fields.isEmpty();
    }

    public RealmObjectSchema create(String className) {
        if (contains(className)) throw new IllegalArgumentException("Class already exists: " + className);
        return new RealmObjectSchema(store.tables.computeIfAbsent(className, RealmStore.Table::new));
    }
}
