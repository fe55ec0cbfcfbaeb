// Stand-in for Realm Java's io.realm.RealmMigration (the Realm replacement in stubs/): run when
// a store file of an older schema version is opened.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
