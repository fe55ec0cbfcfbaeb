/*
 * Lists the supported app languages, each with a flag, a display name and a code, and passes
 * selection handling to LanguageAdapter. Three sources are joined by index: flagResIds, the
 * arr_languages names and languageCodes. The stored code from PREFS_LANGUAGE, defaulting to "en",
 * goes to the adapter together with those preferences and the analytics instance. The list loses
 * its adapter in onStop and onDestroy and gets it back in onResume.
 */
package com.belnedor.penta.pentanote.settings.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import java.util.ArrayList;
import java.util.List;

import language.LanguageAdapter;
import language.LanguageItem;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class LanguageActivity extends AppCompatActivity
{
    /**
     * Flag drawables in the same order as languageCodes: both hold 35 entries, and entry i of each
     * belongs to the same language.
     */
    private int[] flagResIds = {
            R.drawable.ic_english_flag, R.drawable.ic_arab_flag, R.drawable.ic_czech_flag, R.drawable.ic_danish_flag, R.drawable.ic_germany_flag,
            R.drawable.ic_greek_flag, R.drawable.ic_spain_flag, R.drawable.ic_persian_flag, R.drawable.ic_finnish_flag, R.drawable.ic_filipino_flag,
            R.drawable.ic_french_flag, R.drawable.ic_hindi_flag, R.drawable.ic_croatian_flag, R.drawable.ic_hungarian_flag, R.drawable.ic_armenian_flag,
            R.drawable.ic_indonesia_flag, R.drawable.ic_italy_flag, R.drawable.ic_israel_flag, R.drawable.ic_japan_flag, R.drawable.ic_korea_flag,
            R.drawable.ic_malay_flag, R.drawable.ic_nepali_flag, R.drawable.ic_dutch_flag, R.drawable.ic_norwegian_flag, R.drawable.ic_polish_flag,
            R.drawable.ic_portugal_flag, R.drawable.ic_romanian_flag, R.drawable.ic_rusia_flag, R.drawable.ic_albanian_flag, R.drawable.ic_serbian_flag,
            R.drawable.ic_swedish_flag, R.drawable.ic_thailand_flag, R.drawable.ic_turkish_flag, R.drawable.ic_vietnam_flag, R.drawable.ic_china_flag
    };

    /**
     * Codes matched by index with flags and names. This array's length drives the loop in
     * initLanguageList, so flagResIds and arr_languages must have at least as many entries.
     */
    public static final String[] languageCodes = {"en", "ar", "cs", "da", "de", "el", "es", "fa",
            "fi", "fil", "fr", "hi", "hr", "hu", "hy", "in", "it", "iw", "ja", "ko", "ms", "ne",
            "nl", "no", "pl", "pt", "ro", "ru", "sq", "sr", "sv", "th", "tr", "vn", "zh"};

    private String[] languageNames;
    private RecyclerView languageList;

    private LanguageAdapter adapter;

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_language );

        // Set before initLanguageList, because the adapter receives this analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("view_language_activity", "ViewLanguageActivity" );

        setupToolbar();
        initLanguageList();

        AppHelper.setBarColors(this, true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    private void initLanguageList()
    {
        languageList = findViewById(R.id.languageList);
        languageList.setHasFixedSize(false);

        languageList.setLayoutManager(new LinearLayoutManager(this));

        // This string array must have at least as many entries as languageCodes, or the loop below
        // indexes past its end.
        languageNames = getResources().getStringArray(R.array.arr_languages);
        List<LanguageItem> languageItems = new ArrayList<>();
        for (int i = 0; i < languageCodes.length; i++)
        {
            languageItems.add(new LanguageItem(flagResIds[i], languageNames[i], languageCodes[i]));
        }

        SharedPreferences prefs = getSharedPreferences("PREFS_LANGUAGE", MODE_PRIVATE);
        // When nothing has been saved yet, "en" is treated as the current language.
        String currentLangCode = prefs.getString( "languageCode", "en" );
        adapter = new LanguageAdapter(this, languageItems, currentLangCode, prefs, analytics);

        languageList.setAdapter(adapter);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle( getResources().getString( R.string.item_setting_language ) );

        setSupportActionBar( toolbar );

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_navigate_back_light );
    }

    /**
     * Sends btnId under "btn_id", with eventName as the Firebase event name.
     */
    private void logEvent(String btnId, String eventName)
    {
        Bundle bundle = new Bundle();
        bundle.putString( "btn_id", btnId );
        analytics.logEvent( eventName, bundle );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, setting the same adapter again; after onStop it restores
        // the list.
        languageList.setAdapter( adapter );
    }

    @Override
    protected void onStop() {
        // The list has no adapter from stop until the next onResume.
        languageList.setAdapter(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        languageList.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home closes the screen; other items also return true.
                finish();

                return true;
        }
        return true;
    }
}
