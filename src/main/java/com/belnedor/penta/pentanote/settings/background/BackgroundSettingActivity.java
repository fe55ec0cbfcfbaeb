/*
 * Lets the user pick a note colour or a wallpaper, previews the pick on mock title, editor and
 * list views, and stores it in the PREFS_COLORS preferences. A colour pick clears any wallpaper. A
 * built-in wallpaper is applied at once when its file is stored, otherwise it is downloaded first
 * through Retrofit; the first list slot in default mode instead starts a gallery pick and a UCrop
 * crop whose result becomes a custom wallpaper. onCreate's order matters: analytics, preferences,
 * arrays, views and adapters must exist before restoreSettings reapplies the saved state.
 */
package com.belnedor.penta.pentanote.settings.background;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.api.ApiService;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import okhttp3.ResponseBody;

import app.wallpaper.BackgroundDialog;
import app.wallpaper.ColorPickerAdapter;
import app.wallpaper.WallpaperAdapter;
import app.wallpaper.WallpaperItem;

public class BackgroundSettingActivity extends AppCompatActivity
        implements ColorPickerAdapter.OnColorPickListener, WallpaperAdapter.OnWallpaperPickListener {

    private ApiService apiService;

    private WallpaperAdapter wallpaperAdapter;
    /**
     * Index in this list equals adapter position and the value saved under
     * defaultPositionWallpaper, so the build order in setupWallpaperList fixes which wallpaper a
     * stored number restores.
     */
    private List<WallpaperItem> wallpapers;

    private String logTag = "BackgroundSettingActivity";
    /**
     * Parallel arrays: the same index pairs a selectable colour in applyColors with the colour
     * applyColor puts on the title bar and dark-mode card.
     */
    private int[] backgroundColors, applyColors;
    /**
     * Changes only when a picked colour is found in applyColors; otherwise the previous value is
     * kept and saved.
     */
    private int selectedColor;
    private int statusBarHeight, navigationBarHeight;
    /**
     * Screen size in pixels, height including status and navigation bars; set by measureScreen and
     * used to size downloaded wallpapers.
     */
    private float screenWidth, screenHeight;

    /**
     * An empty string means no file. wallpaperPath holds the full-size image; iconWallpaperPath
     * holds the scaled copy of a custom crop, and its being non-empty is what marks a custom
     * wallpaper on restore.
     */
    private String wallpaperPath = "";
    private String iconWallpaperPath = "";
    /**
     * Shown when applyWallpaper gets position 0, so it must be set before such a call.
     */
    private Bitmap wallpaperBitmap;

    private SharedPreferences prefs;

    private DisplayMetrics displayMetrics;
    private RelativeLayout titleLayout;
    private LinearLayout editorLayout;
    private EditText titleEdit;
    private TextView editorText;
    private ImageView editModeIcon;
    private CardView editorCard, notesListCard, darkModeCard;
    private RecyclerView wallpaperRecycler;

    /**
     * Read once in initViews and checked by every preview method afterward.
     */
    private boolean darkMode;

    private FirebaseAnalytics analytics;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_setting);
        // Must run first because it creates the analytics instance that logEvent uses.
        logScreenView();
        setupToolbar();
        // Loads the preferences, colour arrays, views and both adapters, all of which
        // restoreSettings reads on the last line.
        initViews();
        createApiService();
        measureScreen();
        restoreSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idMenu = item.getItemId();
        if (idMenu == android.R.id.home) {
            finish();
        }
        // Every item returns true, whether or not it was the home arrow.
        return true;
    }

    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 2024 is matched in onActivityResult to start the crop step.
        startActivityForResult(pickIntent, 2024);
    }

    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    @Override
    public void onColorPicked(int color) {
        // A colour of 0 is ignored, leaving the preview and saved settings unchanged.
        if (color == 0) {
            return;
        }
        applyColor(color);
        // Clearing both paths and the adapter selection, then saving position 0, makes
        // restoreSettings treat the saved state as colour only.
        wallpaperPath = iconWallpaperPath  = "";
        wallpaperAdapter.clearSelection();
        savePreferences(selectedColor, wallpaperPath, iconWallpaperPath, 0);
        logEvent("btn_set_color_setting", "SetColorSetting");
    }

    private void applyColor(int color) {
        // Finds the first index whose applyColors entry equals the colour; a colour not in the
        // array changes nothing. For example, a colour equal to applyColors[2] sets selectedColor
        // to it, paints the editor card with it and the title bar with backgroundColors[2].
        for (int i = 0; i < applyColors.length; i++) {
            if (color == applyColors[i]) {
                selectedColor = applyColors[i];
                // Dark mode with this one literal colour uses a grey title bar and editor card
                // with light text; every other case uses the colour itself with black text.
                if (darkMode && color == Color.parseColor("#303135")) {
                    editorLayout.setBackground(null);
                    titleLayout.setBackgroundColor(Color.parseColor("#4d4d4d"));
                    editorCard.setCardBackgroundColor(Color.parseColor("#4d4d4d"));
                    titleEdit.setHintTextColor(Color.parseColor("#CCE9EAEE"));
                    titleEdit.setTextColor(Color.parseColor("#e9eaee"));
                    titleEdit.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e9eaee")));
                    editModeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    editorText.setTextColor(Color.WHITE);
                    darkModeCard.setCardBackgroundColor(backgroundColors[i]);
                } else {
                    // Clearing the editor background removes any wallpaper preview left from an
                    // earlier pick.
                    editorLayout.setBackground(null);
                    titleLayout.setBackgroundColor(backgroundColors[i]);
                    editorCard.setCardBackgroundColor(color);
                    titleEdit.setHintTextColor(Color.BLACK);
                    titleEdit.setTextColor(Color.BLACK);
                    titleEdit.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
                    editModeIcon.setColorFilter(Color.parseColor("#444444"), PorterDuff.Mode.SRC_IN);
                    editorText.setTextColor(Color.BLACK);
                    notesListCard.setCardBackgroundColor(darkMode ? Color.parseColor("#4d4d4d") : color);
                    if (darkMode) {
                        darkModeCard.setCardBackgroundColor(backgroundColors[i]);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onWallpaperPicked(int position, String fileName, int mode) {
        // Position 0 in default mode is the custom-image slot, so it starts the gallery pick
        // instead of applying a wallpaper.
        if (position == 0 && mode == WallpaperAdapter.MODE_DEFAULT) {
            pickImage();
        } else {
            // Clearing the icon path makes a later restore treat this as a built-in wallpaper, not
            // a custom one.
            iconWallpaperPath = "";
            if (!AppHelper.isInternalFileReady(this, fileName)) {
                // With no stored file and no network, the pick is dropped with a toast before any
                // state change or analytics event.
                if (!AppHelper.isNetworkConnected(this)) {
                    String txtWarning = getResources().getString(R.string.toast_warning_no_internet_connection);
                    Toast.makeText(this, txtWarning, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The item shows as loading until the download callback handles it; preferences
                // are saved only in that callback.
                wallpaperAdapter.setLoadingPosition(position);
                downloadWallpaper(position, fileName);
            } else {
                applyWallpaper(position, fileName);
                savePreferences(selectedColor, wallpaperPath, iconWallpaperPath, position);
            }
            // Logged as soon as a download starts or a stored wallpaper is applied, so it does not
            // mean a download succeeded.
            logEvent("btn_set_background_setting", "SetBackgroundSetting");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two stages share this method: the gallery result (2024) opens the cropper, and the
        // cropper's result becomes the custom wallpaper.
        if (requestCode == 2024) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri cropUri = data.getData();
                startCrop(cropUri);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = UCrop.getOutput(data);
                if (uri != null) {
                    // The cropped image is copied to a PNG whose path becomes the full-size
                    // wallpaper path.
                    wallpaperPath = AppHelper.copyUriToPng(this, uri);
                    if (wallpaperPath != null) {
                        // The preview and icon path use a copy scaled to the editor layout; if
                        // scaling yields null the method returns before anything is saved.
                        Bitmap scaledBitmap = AppHelper.scaleBitmapToLayout(editorLayout, wallpaperPath);
                        if (scaledBitmap == null) {
                            return;
                        }
                        // The old scaled copy is deleted before its path is replaced, so it does
                        // not linger.
                        AppHelper.deleteFile(iconWallpaperPath);
                        iconWallpaperPath = AppHelper.saveBitmapToTempFile(this, scaledBitmap);
                        wallpaperBitmap = BitmapFactory.decodeFile(iconWallpaperPath);
                        applyWallpaper(0, "");
                        // Position 0 with a non-empty icon path is what restoreSettings reads as a
                        // custom wallpaper.
                        savePreferences(selectedColor, wallpaperPath, iconWallpaperPath, 0);
                        logEvent("btn_custom_background_setting", "CustomBackgroundSetting");
                    }
                }
            }
        }
    }

    private void downloadWallpaper(final int position, final String fileName) {
        // fileName is inserted into the shared URL format to form the full download address.
        String downloadUrl = String.format(BackgroundDialog.WALLPAPER_URL_FORMAT, fileName);
        apiService
                .downloadWallpaperFile(downloadUrl)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // The body is first written under a random name, then cropAndSaveImage
                            // is given that temp name, the target fileName and the full-screen
                            // size.
                            String tempName = UUID.randomUUID().toString();
                            if (AppHelper.downloadToFile(getApplicationContext(), response.body(), tempName)) {
                                if (AppHelper.cropAndSaveImage(
                                        getApplicationContext(),
                                        tempName,
                                        fileName,
                                        screenWidth,
                                        screenHeight)) {
                                    // Refreshes that item, then applies and saves the wallpaper;
                                    // the return skips the loading reset at the end.
                                    wallpaperAdapter.notifyItemChanged(position);
                                    applyWallpaper(position, fileName);
                                    savePreferences(selectedColor, wallpaperPath, iconWallpaperPath, position);
                                    return;
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.toast_failed_save_wallpaper),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.toast_failed_download_wallpaper),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Reached after every failed step, including a failed cropAndSaveImage,
                        // which shows no toast.
                        wallpaperAdapter.setLoadingPosition(-1);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d(logTag, "onFailure: " + t.toString());
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.toast_failed_download_wallpaper),
                                Toast.LENGTH_SHORT).show();
                        // Network errors end here and clear the loading position just like a
                        // failed response.
                        wallpaperAdapter.setLoadingPosition(-1);
                    }
                });
    }

    private int getSavedColorIndex() {
        // With no saved value applyColors[1] is assumed, so the colour array needs at least two
        // entries.
        int savedColor = prefs.getInt("defaultColor", applyColors[1]);
        for (int i = 0; i < applyColors.length; i++) {
            if (savedColor == applyColors[i]) {
                return i;
            }
        }
        // A saved colour no longer in the array falls back to index 0 for the picker's highlight.
        return 0;
    }

    private void applyWallpaper(int position, String fileName) {
        // A wallpaper replaces the title bar colour with transparency so the image shows through.
        titleLayout.setBackgroundColor(Color.TRANSPARENT);
        // In dark mode the text and icon are forced to black over any wallpaper, overriding what
        // applyColor set.
        if (darkMode) {
            titleEdit.setHintTextColor(Color.BLACK);
            titleEdit.setTextColor(Color.BLACK);
            titleEdit.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            editModeIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            editorText.setTextColor(Color.BLACK);
        }
        if (position == 0) {
            Drawable coverDrawable = new BitmapDrawable(getResources(), wallpaperBitmap);
            editorLayout.setBackground(coverDrawable);
        } else {
            // Built-in wallpapers take their bundled drawable by list position, and
            // wallpaperBitmap is updated from it too.
            int resId = wallpapers.get(position).getResId();
            wallpaperBitmap = BitmapFactory.decodeResource(getResources(), resId);
            editorLayout.setBackgroundResource(resId);
            // With an empty fileName, as restoreSettings passes, wallpaperPath keeps its value;
            // otherwise it points at the stored file only if that file exists.
            if (!fileName.isEmpty()) {
                File file = new File(getFilesDir(), fileName);
                if (file.exists()) {
                    wallpaperPath = file.getAbsolutePath();
                }
            }
        }
    }

    /**
     * Writes all four keys together with apply(), which saves asynchronously; the key names must
     * match those read in getSavedColorIndex and restoreSettings.
     */
    private void savePreferences(int color, String wallpaperPath, String wallpaperIcon, int wallpaperPosition) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("defaultColor", color);
        editor.putString("defaultWallpaper", wallpaperPath);
        editor.putString("defaultIconWallpaper", wallpaperIcon);
        editor.putInt("defaultPositionWallpaper", wallpaperPosition);
        editor.apply();
    }

    private void startCrop(Uri uri) {
        String cropName = UUID.randomUUID().toString();
        // Each crop writes a new, randomly named PNG in the cache directory.
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), cropName + ".png"));
        // The ratio is the full screen with bars: a 1080 by 2160 display with 63-pixel status and
        // 126-pixel navigation bars crops at 1080:2349.
        UCrop.of(uri, destinationUri)
             .withAspectRatio(AppHelper.toFloat(displayMetrics.widthPixels),
                              AppHelper.intToFloat(displayMetrics.heightPixels + statusBarHeight + navigationBarHeight))
             .start(this);
    }

    private void createApiService() {
        // Retrofit answers on the main thread by itself only on Android's own VM; the callbacks touch views.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://example.com/")
                .callbackExecutor(ContextCompat.getMainExecutor(this)).build();
        apiService = retrofit.create(ApiService.class);
    }

    private void setupColorList() {
        RecyclerView colorRecycler = findViewById(R.id.recycler_view_color_note_setting);
        colorRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        int savedColorIndex = getSavedColorIndex();
        ColorPickerAdapter colorAdapter = new ColorPickerAdapter(this, backgroundColors, applyColors, savedColorIndex);
        colorAdapter.setOnColorPickListener(this);
        colorRecycler.setAdapter(colorAdapter);
        // Posted 100 ms later so the scroll to the saved swatch runs after onCreate returns and
        // the list has its adapter.
        colorRecycler.postDelayed(() -> scrollRecyclerTo(colorRecycler, savedColorIndex), 100);
    }

    private void measureScreen() {
        displayMetrics = AppHelper.getDisplayMetrics(this);
        statusBarHeight = AppHelper.getStatusBarHeight(this);
        navigationBarHeight = AppHelper.getNavigationBarHeight(this);
        screenWidth = displayMetrics.widthPixels;
        // Same full-screen height as the crop ratio in startCrop; downloaded wallpapers are
        // cropped to screenWidth by screenHeight.
        screenHeight = displayMetrics.heightPixels + statusBarHeight + navigationBarHeight;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.item_setting_color));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    private void initViews() {
        // Preferences and both colour arrays are loaded first because setupColorList, applyColor
        // and restoreSettings read them.
        prefs = getSharedPreferences("PREFS_COLORS", Context.MODE_PRIVATE);
        darkMode = AppHelper.isDarkModeEnabled(this);
        backgroundColors = getResources().getIntArray(R.array.arr_background);
        applyColors = getResources().getIntArray(R.array.arr_color_apply);
        editorCard = findViewById(R.id.card_editor_note_setting);
        titleLayout = findViewById(R.id.rtitle_editor_background_setting);
        editorLayout = findViewById(R.id.linear_layout_editor_note_setting);
        notesListCard = findViewById(R.id.card_notes_list_background_setting);
        darkModeCard = findViewById(R.id.card_dark_mode_background_setting);
        titleEdit = findViewById(R.id.etTitleBackgroundSetting);
        editModeIcon = findViewById(R.id.imv_edit_mode_background_setting);
        editorText = findViewById(R.id.tv_note_editor_background_setting);
        CardView newWallpapersCard = findViewById(R.id.card_new_background_setting);
        // The dark mode preview card is shown only in dark mode, matching the darkMode checks in
        // applyColor.
        darkModeCard.setVisibility(darkMode ? View.VISIBLE : View.GONE);
        setupColorList();
        setupWallpaperList();
        AppHelper.setBarColors(this, true);
        newWallpapersCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the new-wallpapers card scrolls the wallpaper list after a 100 ms delay.
                wallpaperRecycler.postDelayed(this::scrollToNewWallpapers, 100);
            }

            // Scrolls the wallpaper list to item 62
            private void scrollToNewWallpapers() {
                wallpaperRecycler.scrollToPosition(62);
            }
        });
    }

    private void setupWallpaperList() {
        wallpaperRecycler = findViewById(R.id.recycler_view_wallpaper_note_setting);
        GridLayoutManager wallpaperGridLayout = new GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false);
        wallpaperRecycler.setLayoutManager(wallpaperGridLayout);
        wallpapers = new ArrayList<>();
        // Entries are appended in a fixed order, default, then Christmas, then year, so saved
        // positions keep pointing at the same items only while this order and the array lengths
        // stay the same.
        for (int i = 0; i < BackgroundDialog.DEFAULT_WALLPAPERS.length; i++) {
            wallpapers.add(new WallpaperItem(BackgroundDialog.DEFAULT_WALLPAPERS[i], String.format(BackgroundDialog.DEFAULT_FILE_FORMAT, i)));
        }
        for (int i = 0; i < BackgroundDialog.CHRISTMAS_WALLPAPERS.length; i++) {
            // Christmas and year file names are numbered from 100, so the first Christmas entry is
            // formatted with 100, not 0.
            wallpapers.add(new WallpaperItem(BackgroundDialog.CHRISTMAS_WALLPAPERS[i], String.format(BackgroundDialog.CHRISTMAS_FILE_FORMAT, (100 + i))));
        }
        for (int i = 0; i < BackgroundDialog.YEAR_WALLPAPERS.length; i++) {
            wallpapers.add(new WallpaperItem(BackgroundDialog.YEAR_WALLPAPERS[i], String.format(BackgroundDialog.YEAR_FILE_FORMAT, (100 + i))));
        }
        // Entry 0 of this list doubles as the custom-image slot in onWallpaperPicked and
        // applyWallpaper.
        wallpaperAdapter = new WallpaperAdapter(this, wallpapers, null, null);
        wallpaperAdapter.setOnWallpaperPickListener(this);
        wallpaperRecycler.setAdapter(wallpaperAdapter);
    }

    private static void scrollRecyclerTo(RecyclerView recyclerView, int position) {
        recyclerView.scrollToPosition(position);
    }

    private void scrollWallpapersTo(int position) {
        wallpaperRecycler.scrollToPosition(position);
    }

    private void restoreSettings() {
        // The colour goes first so a wallpaper applied afterwards can override the title and text
        // colours it set.
        int defaultColor = prefs.getInt("defaultColor", applyColors[1]);
        applyColor(defaultColor);
        String defaultWallpaper = prefs.getString("defaultWallpaper", "");
        String defaultIconWallpaper = prefs.getString("defaultIconWallpaper", "");
        int defaultWallpaperPosition = prefs.getInt("defaultPositionWallpaper", 0);
        // The saved full-size path is restored as is; applyWallpaper with an empty fileName leaves
        // it alone.
        wallpaperPath = defaultWallpaper;
        // An empty icon path means a built-in position, and position 0 then means the colour
        // alone. Otherwise the custom bitmap is decoded from the icon file.
        if (defaultIconWallpaper.isEmpty()) {
            if (defaultWallpaperPosition > 0) {
                applyWallpaper(defaultWallpaperPosition, "");
            }
        } else {
            wallpaperBitmap = BitmapFactory.decodeFile(defaultIconWallpaper);
            applyWallpaper(0, "");
        }
        // Only built-in wallpapers are highlighted and scrolled to; a custom one saved with
        // position 0 leaves the list unselected.
        if (defaultWallpaperPosition > 0) {
            wallpaperAdapter.setSelectedPosition(defaultWallpaperPosition);
            wallpaperRecycler.postDelayed(() -> scrollWallpapersTo(defaultWallpaperPosition), 100);
        }
    }

    private void logScreenView() {
        analytics = FirebaseAnalytics.getInstance(this);
        // Must run before any other logEvent call, since it is what sets analytics.
        logEvent("view_background_setting_activity", "ViewBackgroundSettingActivity");
    }
}
