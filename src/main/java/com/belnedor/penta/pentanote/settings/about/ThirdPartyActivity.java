/*
 * Shows a static screen from activity_third_party under a titled toolbar whose up arrow closes it.
 */
package com.belnedor.penta.pentanote.settings.about;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnedor.penta.pentanote.R;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class ThirdPartyActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping before super means the toolbar title below is read through the context from
        // LocaleContextWrapper.wrap.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party);
        setupToolbar();
        AppHelper.setBarColors(this, true);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.third_party_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing returns to the previous screen; true marks the up action as handled.
        finish();
        return true;
    }
}
