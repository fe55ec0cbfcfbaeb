// Stand-in for Firebase Storage: a folder on this machine holds the stored files. The folder is
// the system property pentanote.storage.dir, by default <java.io.tmpdir>/pentanote-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        File root = new File(System.getProperty("pentanote.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "pentanote-storage").getPath()));
        return new StorageReference(root, "");
    }
}
