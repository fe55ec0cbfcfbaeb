/*
 * Screen where the user ticks which labels apply to something, starting from IDs passed in the
 * launching intent and returning the chosen IDs as the activity result. onCreate reads the
 * incoming IDs first, because building the list copies them into a RealmList of selections. That
 * list goes to the adapter along with all labels sorted by id. The back button and the toolbar
 * home action both set the result from the adapter's current selection before the activity
 * finishes. The Realm stays open until onDestroy, and non-subscribers get a banner that loads once
 * its container is laid out.
 */
package com.belnedor.penta.pentanote.label;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import adapter.LabelSelectionAdapter;

import model.Label;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.util.ArrayList;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class LabelSelectionActivity extends AppCompatActivity {

    private RecyclerView labelsList;
    private LabelSelectionAdapter labelAdapter;
    private Realm realm;
    /**
     * IDs passed under the "storedLabelIds" extra, read before the layout is built.
     */
    private ArrayList<Integer> storedLabelIds;
    /**
     * Working copy of the selection handed to the adapter, filled from storedLabelIds.
     */
    private RealmList<Integer> selectedIds;
    private FrameLayout adContainer;
    private AdView adView;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super finishes the activity, or the caller gets no
        // selection back.
        saveSelectedLabels();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setupRecyclerView, whose initSelectedIds copies these IDs.
        readStoredLabelIds();

        setContentView(R.layout.activity_label_selection);

        initAnalytics();

        setupToolbar();

        setupRecyclerView();

        setupAds();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        labelsList.setAdapter(null);
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home saves the same way as back, so both exits return the current selection.
            saveSelectedLabels();
            finish();
        }

        return true;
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
        labelsList.setAdapter(labelAdapter);

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detached here and reattached in onResume; onDestroy detaches again before the Realm
        // closes.
        labelsList.setAdapter(null);
    }

    private void readStoredLabelIds() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            storedLabelIds = bundle.getIntegerArrayList("storedLabelIds");
        }
    }

    private void scheduleBannerAd() {
        adContainer = findViewById(R.id.ad_view_label_selection_container);

        // Posted so the load runs after layout, when getAdSize can read the container's width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.nav_menu_label));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    private void setupRecyclerView() {
        labelsList = findViewById(R.id.labelsSelectionList);
        labelsList.setHasFixedSize(false);
        labelsList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        labelsList.setLayoutManager(new LinearLayoutManager(this));

        realm = Realm.getDefaultInstance();
        initSelectedIds();
        // The adapter reads all labels sorted by id and the pre-filled selection list; analytics
        // must already exist, which is why initAnalytics runs earlier in onCreate.
        labelAdapter = new LabelSelectionAdapter(this,
                realm.where(Label.class).sort("id", Sort.ASCENDING).findAll(), true, selectedIds, firebaseAnalytics);

        labelsList.setAdapter(labelAdapter);

        AppHelper.setBarColors(this, true);
    }

    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initSelectedIds() {
        // A RealmList built with new is unmanaged, so changing it writes nothing to the database.
        selectedIds = new RealmList<Integer>();

        if (!storedLabelIds.isEmpty()) {
            selectedIds.addAll(storedLabelIds);
        }
    }

    private void initAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        logAnalyticsEvent("view_label_selection_activity", "ViewLabelSelectionActivity");
    }

    private void logAnalyticsEvent(String buttonId, String event) {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("btn_id", buttonId);
        firebaseAnalytics.logEvent(event, analyticsBundle);
    }

    private void saveSelectedLabels() {
        Intent result = new Intent();
        // The adapter's current selection goes back under "selectedLabelIds" with RESULT_OK, even
        // when nothing was changed.
        ArrayList<Integer> selectedLabelIds = labelAdapter.getSelectedLabelIds();
        result.putIntegerArrayListExtra("selectedLabelIds", selectedLabelIds);
        setResult(Activity.RESULT_OK, result);
    }

    private void setupAds() {
        if (AppHelper.isSubscribed(this)) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ad_view_label_selection_container);
            // INVISIBLE hides the ad area but keeps its space in the layout.
            frameLayout.setVisibility(View.INVISIBLE);
        } else {
            scheduleBannerAd();
        }
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float scale = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        // Falls back to the full screen width when the container has not been measured yet, e.g.
        // 1440 px at density 3.5 gives 411 after the division below.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / scale);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
