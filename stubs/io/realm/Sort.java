// Stand-in for Realm Java's io.realm.Sort (the Realm replacement in stubs/).
package io.realm;

/**
 * Lacks Realm's getValue(), which gives true for ASCENDING.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
