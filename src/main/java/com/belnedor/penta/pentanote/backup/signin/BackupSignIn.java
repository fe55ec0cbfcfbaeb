/*
 * Signs the user in with a Google account and then with Firebase before opening StorageActivity.
 * On every onStart it creates a GoogleSignInProvider and goes straight to StorageActivity if two
 * things hold: the is_login key exists in PREFS_LOGIN, and the provider still reports a signed-in
 * user. Otherwise, tapping the sign-in card starts the provider's sign-in with request code 9001,
 * but only when a network is present. onActivityResult turns the returned account into a Firebase
 * credential, and only a successful Firebase sign-in sets the analytics user id and moves on. A
 * banner ad is shown to users who are not subscribed.
 */
package com.belnedor.penta.pentanote.backup.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.backup.StorageActivity;
import com.belnedor.penta.pentanote.settings.about.ThirdPartyActivity;

import auth.SignInProvider;
import googleauth.GoogleSignInProvider;
import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class BackupSignIn extends AppCompatActivity implements View.OnClickListener {
    private SignInProvider signInManager;
    private FirebaseAuth firebaseAuth;
    /**
     * The stored boolean is never read back; only whether the key exists matters, and a failed
     * sign-in clears the whole preferences file.
     */
    private final String loginPrefsName = "PREFS_LOGIN";
    private final String loginKey = "is_login";
    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;
    private FrameLayout adContainer;
    private AdView adView;

    private void setupAds() {
        if (AppHelper.isSubscribed(BackupSignIn.this)) {
            findViewById(R.id.ad_view_signin_container).setVisibility(View.INVISIBLE);
        } else {
            setupBannerAd();
        }
    }

    private void checkExistingLogin() {
        // This is where prefs is first assigned, and onActivityResult relies on it having been set
        // here during onStart.
        prefs = getSharedPreferences(loginPrefsName, Context.MODE_PRIVATE);
        if (prefs.contains(loginKey)) {
            // Both the saved key and the provider's own state are required. A key left over from a
            // session the provider no longer reports keeps the user on this screen.
            if (signInManager.isSignedIn(getApplicationContext())) {
                startActivity(new Intent(BackupSignIn.this, StorageActivity.class));
                finish();
            }
        }
    }

    private void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
        // Only the Google ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(BackupSignIn.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The analytics id is the Google account id, an underscore and the
                            // trimmed email, so surrounding spaces in the email never reach the
                            // id.
                            String userId = account.getId() + "_" + account.getEmail().trim();
                            analytics.setUserId(userId);
                            navigateToStorage();
                        } else {
                            // A failed Firebase sign-in is only logged. The user stays on this
                            // screen with no message, and the is_login key written earlier stays
                            // set.
                            Log.d("BackupSignIn", "onComplete: " + task.getException());
                        }
                    }
                });
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Pixels are divided by the density to get dp. For example, 1080 px / 2.75 = 392 dp.
        float density = outMetrics.density;
        float adWidth = adContainer.getWidth();

        // The container has zero width before layout, and in that case the screen width in pixels
        // is used instead.
        if (adWidth == 0) {
            adWidth = outMetrics.widthPixels;
        }

        int adWidthDp = (int) (adWidth / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when the sign-in task failed. A null account without
            // an exception does nothing.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            if (account != null) {
                firebaseAuthWithGoogle(account);
            }
        } catch (ApiException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "The account is invalid. Please try other account.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupBannerAd() {
        adContainer = findViewById(R.id.ad_view_signin_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    private void setupViews() {
        ImageView exitSignIn = findViewById(R.id.imv_close_sign_in);
        CardView signInCard = findViewById(R.id.card_sign_in);
        TextView termsServiceTv = findViewById(R.id.tv_terms_service);
        firebaseAuth = FirebaseAuth.getInstance();
        initAnalytics();
        signInCard.setOnClickListener(BackupSignIn.this);
        termsServiceTv.setOnClickListener(BackupSignIn.this);
        exitSignIn.setOnClickListener(BackupSignIn.this);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network at all counts
        // as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private void loadBannerAd() {
        // Each call empties the container and adds one new AdView, so only one banner is ever
        // shown.
        adView = new AdView(BackupSignIn.this);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(BackupSignIn.this);
        logEvent("view_signin_activity", "ViewSignInActivity");
    }

    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    private void navigateToStorage() {
        startActivity(new Intent(BackupSignIn.this, StorageActivity.class));
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this screen are resolved through the context that
        // LocaleContextWrapper.wrap returns.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                // is_login is written as soon as the result is OK, before the account or the
                // Firebase sign-in has been checked.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(loginKey, true);
                editor.apply();

                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                Toast.makeText(getApplicationContext(), "Sign in failed", Toast.LENGTH_SHORT).show();
                // Any other result code, including a cancelled sign-in, removes every key from
                // PREFS_LOGIN, so is_login no longer exists.
                prefs.edit().clear().apply();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.card_sign_in) {
            if (isNetworkAvailable()) {
                logEvent("signin_btn", "SignInBtn");
                // 9001 is the request code that onActivityResult matches.
                signInManager.startSignIn(BackupSignIn.this, 9001);
            } else {
                Toast.makeText(BackupSignIn.this, getResources().getString(R.string.toast_warning_no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.tv_terms_service) {
            startActivity(new Intent(getApplicationContext(), ThirdPartyActivity.class));
            logEvent("signin_terms", "SignIntermsService");
        } else if (v.getId() == R.id.imv_close_sign_in) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_signin);
        AppHelper.setBarColors(BackupSignIn.this, true);
        setupViews();
        setupAds();
    }

    @Override
    protected void onDestroy() {
        // adView stays null for subscribers, or if the posted banner load has not run yet.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new provider is made on every start, so one exists before checkExistingLogin and
        // before any click.
        signInManager = new GoogleSignInProvider();
        checkExistingLogin();
    }
}
