// Stand-in for Google sign-in's GoogleSignInClient: its sign-in screen is LocalSignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, LocalSignInActivity.class);
    }

    public Task<Void> signOut() {
        // This signs out at once; the real task completes asynchronously.
        LocalAccount.setSignedIn(LocalAccount.GOOGLE, false);
        return Tasks.forResult(null);
    }
}
