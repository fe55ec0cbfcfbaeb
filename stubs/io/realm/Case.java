// Stand-in for Realm Java's io.realm.Case (the Realm replacement in stubs/): how string
// conditions compare letters.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
