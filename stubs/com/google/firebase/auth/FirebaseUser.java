// Stand-in for Firebase Auth's FirebaseUser: the one local account.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.LocalAccount;

public class FirebaseUser {
    FirebaseUser() {
    }

    public String getUid() {
        return LocalAccount.UID;
    }

    public String getEmail() {
        return LocalAccount.email();
    }
}
