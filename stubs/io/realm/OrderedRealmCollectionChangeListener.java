// Stand-in for Realm Java's io.realm.OrderedRealmCollectionChangeListener (the Realm
// replacement in stubs/).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
