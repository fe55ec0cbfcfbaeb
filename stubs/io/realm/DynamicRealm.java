// Stand-in for Realm Java's io.realm.DynamicRealm (the Realm replacement in stubs/): the store
// as a RealmMigration sees it, by class and field names, while an older file is opened.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
