// Stand-in for Google sign-in's GoogleSignIn: any sign-in result handed back (a non-null Intent)
// signs in the one local account; a missing result fails as a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return LocalAccount.isSignedIn(LocalAccount.GOOGLE) ? new GoogleSignInAccount() : null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        // Any non-null Intent counts as success here; the real call reads the account or error
        // from the Intent's extras.
        LocalAccount.setSignedIn(LocalAccount.GOOGLE, true);
        return Tasks.forResult(new GoogleSignInAccount());
    }
}
