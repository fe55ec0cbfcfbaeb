// Part of the Google sign-in stand-in (no such class in the real library): the sign-in screen.
// It picks the one local account at once and finishes with RESULT_OK.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocalSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("email", LocalAccount.email()));
        finish();
    }
}
