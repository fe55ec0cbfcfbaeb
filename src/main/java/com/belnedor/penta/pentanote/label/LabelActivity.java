/*
 * Screen for managing note labels stored in Realm. onCreate sets up the toolbar, analytics, a list
 * bound to all labels sorted by id, a color picker and, for non-subscribers, a banner ad.
 * Analytics is created before the list because the adapter receives it. The toolbar add action
 * opens a dialog that writes new labels in Realm transactions. Tapping a label remembers its
 * position and opens the color picker, whose callback recolors that label through the adapter. The
 * Realm opened during setup stays open until onDestroy, and the adapter is detached in onStop and
 * reattached in onResume.
 */
package com.belnedor.penta.pentanote.label;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.color.picker.ColorPickerDialog;
import com.belnedor.penta.pentanote.color.picker.ColorPickerSwatch;

import model.Label;

import io.realm.Realm;
import io.realm.Sort;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class LabelActivity extends AppCompatActivity implements LabelAdapter.LabelClickListener {

    private String logTag = LabelActivity.class.getSimpleName();
    private RecyclerView labelsList;
    private LabelAdapter labelAdapter;
    private Realm realm;
    private int[] backgroundColors;
    private ColorPickerDialog colorPicker;
    /**
     * Position of the last tapped label, set in onItemClick before the picker opens and read by
     * the picker's color callback.
     */
    private int selectedLabelIndex;
    private FirebaseAnalytics firebaseAnalytics;
    private AdView adView;
    private FrameLayout adContainer;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public void onItemClick(int position) {
        selectedLabelIndex = position;
        // The picker is shown through the framework fragment manager from getFragmentManager.
        colorPicker.show(getFragmentManager(), "Color_Picker");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_label);

        setupToolbar();

        initAnalytics();

        setupRecyclerView();

        setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menu_label, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // adView stays null for subscribers, and also until the posted ad load has run.
        if (adView != null) {
            adView.destroy();
        }

        // The list is detached before the Realm closes so it stops drawing from results that
        // belong to that Realm.
        labelsList.setAdapter(null);
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_label) {
            showAddLabelDialog();
            logAnalyticsEvent("create_label", "CreateLabel");
        } else if (item.getItemId() == android.R.id.home) {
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
        // Reattaches the adapter removed in onStop; on first start this sets the same adapter
        // setupRecyclerView already set.
        labelsList.setAdapter(labelAdapter);

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        labelsList.setAdapter(null);
        super.onStop();
    }

    private void showAddLabelDialog() {
        // The dialog takes its look from DialogTheme through a themed context wrapper.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 60 margins on the left and right are raw pixels, not scaled by density.
        layoutParams.setMargins(60, 0, 60, 0);

        final EditText labelInput = new EditText(this);
        layout.addView(labelInput, layoutParams);

        builder.setView(layout);
        builder.setTitle(getResources().getString(R.string.dialog_add_label_title))
                .setNegativeButton(getResources().getString(R.string.dialog_checklist_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(getResources().getString(R.string.dialog_checklist_next), new DialogInterface.OnClickListener() {
                    // Left empty: the builder only registers the neutral button here, and the
                    // handler that does the work replaces this one after show().
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(getResources().getString(R.string.dialog_checklist_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog dismisses itself after the positive button's handler returns,
                        // so a blank name just closes it without adding a label.
                        String labelText = labelInput.getText().toString().trim();
                        if (labelText.isEmpty()) {
                            return;
                        }
                        createLabel(labelText);
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // show() must come first: getButton below returns the dialog's buttons only once it has
        // been shown.
        alertDialog.show();

        // The neutral button adds the label and keeps the dialog open for the next one
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String labelText = labelInput.getText().toString().trim();

                if (labelText.isEmpty()) {
                    return;
                }

                createLabel(labelText);
                // Clearing the field after each add readies it for the next name; input that trims
                // to empty adds nothing and leaves the text as it is.
                labelInput.getText().clear();
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorBlack));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBlack));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorBlack));

        // Truncates the label name to maxLength characters
        labelInput.addTextChangedListener(new TextWatcher() {

            private int maxLength = 60;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > maxLength) {
                    // Replacing the text fires onTextChanged again, but the new length equals
                    // maxLength, so the check stops there; a 65-character paste becomes its first
                    // 60 characters with the cursor at the end.
                    labelInput.setText(s.subSequence(0, maxLength));
                    labelInput.setSelection(maxLength);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void createLabel(String labelName) {
        // executeTransaction runs the block on this thread and commits the new label when execute
        // returns.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Number maxId = realm.where(Label.class).max("id");
                // The next id is the current maximum plus one, e.g. ids 1, 2 and 5 give 6; with no
                // labels, max returns null and the first id is 1.
                int primaryKey = maxId != null ? maxId.intValue() + 1 : 1;
                Label label = realm.createObject(Label.class, primaryKey);
                label.setTitle(labelName);
                // Every new label starts with the seventh entry of arr_label_background as its
                // color.
                label.setColor(getResources().getIntArray(R.array.arr_label_background)[6]);
            }
        });
    }

    private void setupAds() {
        if (AppHelper.isSubscribed(this)) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ad_view_label_container);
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
        // The container's width reads 0 until it has been laid out, which the check below falls
        // back from.
        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to density-independent units for the adaptive banner, e.g. 1080 px at
        // density 2.625 gives 411.
        int adWidth = (int) (adWidthPixels / scale);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void scheduleBannerAd() {
        adContainer = findViewById(R.id.ad_view_label_container);
        // Posting defers the load until the container is attached and measured, so getAdSize can
        // read its real width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    private void setupColorPicker() {
        colorPicker = ColorPickerDialog.newInstance(
                R.string.title_color_picker, backgroundColors, 0, 4, 1, 1);

        colorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int newColor) {
                // selectedLabelIndex holds the position stored by the most recent onItemClick.
                labelAdapter.updateItemColor(selectedLabelIndex, newColor);
                logAnalyticsEvent("change_background_label", "ChangeBackgroundLabel");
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
        labelsList = findViewById(R.id.labelsList);
        labelsList.setHasFixedSize(false);
        labelsList.setLayoutManager(new LinearLayoutManager(this));
        realm = Realm.getDefaultInstance();
        // The adapter gets live Realm results sorted by ascending id, the Realm itself and the
        // analytics instance created earlier in onCreate.
        labelAdapter = new LabelAdapter(this,
                realm.where(Label.class).sort("id", Sort.ASCENDING).findAll(), true, realm, firebaseAnalytics);
        labelAdapter.setClickListener(this);
        labelsList.setAdapter(labelAdapter);
        // The palette must be loaded before setupColorPicker, which passes it to the dialog.
        backgroundColors = getResources().getIntArray(R.array.arr_label_background);
        setupColorPicker();

        AppHelper.setBarColors(this, true);
    }

    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
        // The container is emptied before the new AdView is added so it holds one banner at a
        // time.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        logAnalyticsEvent("view_label_activity", "ViewLabelActivity");
    }

    private void logAnalyticsEvent(String buttonId, String event) {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("btn_id", buttonId);
        firebaseAnalytics.logEvent(event, analyticsBundle);
    }

}
