// Stand-in for Realm Java's io.realm.RealmChangeListener (the Realm replacement in stubs/).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
