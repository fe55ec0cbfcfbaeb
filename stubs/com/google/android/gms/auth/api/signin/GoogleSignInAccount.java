// Stand-in for Google sign-in's GoogleSignInAccount: always the one local account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    GoogleSignInAccount() {
    }

    public String getId() {
        return LocalAccount.UID;
    }

    public String getIdToken() {
        // This is fixed even without requestIdToken; the real account gives null then.
        return LocalAccount.ID_TOKEN;
    }

    public String getEmail() {
        return LocalAccount.email();
    }
}
