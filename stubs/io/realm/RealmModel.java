// Stand-in for Realm Java's io.realm.RealmModel (the Realm replacement in stubs/): the type of
// every stored model class.
package io.realm;

public interface RealmModel {
}
