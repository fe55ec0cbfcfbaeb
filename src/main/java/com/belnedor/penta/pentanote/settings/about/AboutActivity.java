/*
 * Shows an About screen whose toolbar up arrow closes it, fills a version string into a resource
 * format, and offers two click handlers: one opens the in-app third-party screen, the other an
 * external page. Each creation also sets an analytics user property.
 */
package com.belnedor.penta.pentanote.settings.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is handed to super first, so every resource lookup here, including
        // the title and version strings, goes through it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
        Log.d("AboutActivity", "attachBaseContext: starting");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar();
        showVersionName();
        // Runs on every creation, including re-creation, so the user property is set again each
        // time.
        logVersionEvent();
        AppHelper.setBarColors(this, true);
    }

    private void logVersionEvent() {
        FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(this);
        fbAnalytics.setUserProperty("view_about_version", "ViewAboutVersion");
    }

    private void showVersionName() {
        TextView tvVersion = findViewById(R.id.tvVersionName);
        String strVer = getResources().getString(R.string.about_version, "6.5.3-1");
        tvVersion.setText(strVer);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.about_title));
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity returns to the screen that started it; true marks the up action as
        // handled.
        finish();
        return true;
    }

    /**
     * Opens ThirdPartyActivity; the public View-parameter signature lets a layout bind it as an
     * onClick handler.
     */
    public void privatePolicyIntent(View view) {
        Intent intentPrivate = new Intent(this, ThirdPartyActivity.class);
        startActivity(intentPrivate);
    }

    public void thirdPartyIntent(View view) {
        try {
            PackageManager packageManager = getPackageManager();
            // getPackageInfo throws when no app with this package name is installed, which skips
            // the deep link.
            packageManager.getPackageInfo("com.facebook.katana", 0);
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplenotesapp"));
            startActivity(facebookIntent);
        }
        catch (Exception ex) {
            // Any exception lands here, whether the app is missing or no activity handles the deep
            // link, and the url_blog string is opened instead.
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getResources().getString(R.string.url_blog)));
            startActivity(webIntent);
        }
    }
}
