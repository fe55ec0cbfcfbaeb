// Stand-in for Realm Java's io.realm.FieldAttribute (the Realm replacement in stubs/).
package io.realm;

public enum FieldAttribute {
    /**
     * Realm's INDEXED attribute is absent here.
     */
    PRIMARY_KEY,
    REQUIRED
}
