// Part of the Google sign-in and Firebase Auth stand-ins (no such class in the real libraries):
// the one local account they sign in, and whether each of them is signed in, kept in the app's
// shared preferences so that a sign-in survives a restart as the real ones do.
// System property: pentanote.account.email.
package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public final class LocalAccount {
    public static final String UID = "local-user";
    public static final String ID_TOKEN = "local-id-token";
    public static final String GOOGLE = "google_signed_in";
    public static final String FIREBASE = "firebase_signed_in";

    private LocalAccount() {
    }

    public static String email() {
        return System.getProperty("pentanote.account.email", "local.user@example.com");
    }

    public static boolean isSignedIn(String which) {
        return prefs().getBoolean(which, false);
    }

    public static void setSignedIn(String which, boolean signedIn) {
        prefs().edit().putBoolean(which, signedIn).apply();
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("local_account_stub", Context.MODE_PRIVATE);
    }
}
