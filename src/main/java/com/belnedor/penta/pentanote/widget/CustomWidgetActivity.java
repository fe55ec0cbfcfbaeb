/*
 * Lets the user style a home-screen widget for one note, then either restyles an existing widget
 * or asks the launcher to pin a new one. onCreate reads the note from the launching intent, wires
 * the preview, the palette and the wallpaper grid, and observes the WidgetSettingsViewModel that
 * the color, blur and image-size dialogs write into. Styling lives in fields (palette colors,
 * custom color, wallpaper bitmaps, alpha, text color and size, image size), and each handler
 * updates the relevant fields and repaints the preview. Wallpapers come from app storage, from a
 * Retrofit download, or from the gallery after a square uCrop crop. On save the fields are packed
 * into a NoteData and written either to the widget's preferences or to temporary preferences ahead
 * of a pin request.
 */
package com.belnedor.penta.pentanote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.api.ApiService;
import com.belnedor.penta.pentanote.widget.receiver.WidgetReceiver;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;
import app.util.WarningDialog;

import model.NoteData;
import model.WidgetSettingsViewModel;

import blur.BlurRadiusDialog;
import customcolor.CustomColorDialog;
import imagesize.ImageSizeDialog;

import app.wallpaper.BackgroundDialog;
import app.wallpaper.ColorPickerAdapter;
import app.wallpaper.WallpaperAdapter;
import app.wallpaper.WallpaperItem;

/**
 * Serves as its own listener for palette taps, wallpaper taps and every clickable view it wires
 * up; onClick routes those clicks by view id.
 */
public class CustomWidgetActivity extends AppCompatActivity
        implements ColorPickerAdapter.OnColorPickListener,
        WallpaperAdapter.OnWallpaperPickListener,
        View.OnClickListener {

    private String logTag = "CustomWidgetActivity";

    /**
     * -1 means no existing widget, so saveWidget takes the pin-a-new-widget path instead of
     * updating one.
     */
    private int widgetId = -1;
    private String noteTitle = "";
    private String noteBody = "";
    /**
     * Apply color of the launching note; findColorIndex matches it against arr_color_apply to
     * preselect a palette entry.
     */
    private int initialColor;
    private long noteId = 0;
    private boolean isChecklist = false;
    /**
     * Stays null if the extras exist but carry no list, so displayNoteText checks for null before
     * reading it.
     */
    private ArrayList<Integer> strikethroughIndexes;
    /**
     * Holds -1 for no wallpaper, or 2024 once a local, downloaded or cropped image is applied.
     * Checks in this class test for >= 0, or for 2024, which is the same.
     */
    private int wallpaperId = -1;
    /**
     * 0 means no custom color: the color wheel gives only opaque colors, and opaque white is -1.
     * When set, it overrides backgroundColor for the title frame.
     */
    private int pickedColor = 0;
    /**
     * Starts at -1, so observeBlurRadius ignores it; applying or clearing a wallpaper sets it to
     * 0.
     */
    private float blurRadius = -1;
    /**
     * Blur downsampling base for applied images; calculateSampleSize uses it as is, or minus 2 for
     * narrow images.
     */
    private int largeSampleSize = 4;
    /**
     * Sample factor that observeBlurRadius uses when wallpaperId is non-negative but not 2024.
     */
    private int defaultSampleSize = 8;
    /**
     * Absolute path of the last applied image; copied into the saved settings by
     * buildWidgetSettings.
     */
    private String customWallpaperPath = "";
    /**
     * 1.0 is opaque. The seek bar derives it as 1 - progress/100, so progress 30 gives 0.7.
     */
    private float alpha = 1.0f;
    private int textColor = Color.BLACK;
    /**
     * One of 12, 14, 16 or 20, set through applyTextSizeLevel.
     */
    private int textSize = 14;
    /**
     * Looked up in ImageSizeDialog.IMAGE_SIZES to pick the label shown in imageSizeText.
     */
    private int imageSize = 600;

    /**
     * The base comes from the pentanote.download.base system property when it is set; %s is
     * replaced by a wallpaper file name such as widget_default3.png.
     */
    public static String wallpaperUrlFormat = System.getProperty("pentanote.download.base", "https://wallpapers.example") + "/widget/%s";

    /**
     * %d is the item's index in DEFAULT_WALLPAPERS, so index 0 gives widget_default0.png.
     */
    public static String defaultWallpaperFormat = "widget_default%d.png";

    /**
     * Christmas and year names are numbered from 100, so the first Christmas item is
     * widget_christmas100.png.
     */
    public static String christmasWallpaperFormat = "widget_christmas%d.png";

    public static String yearWallpaperFormat = "widget_year%d.png";

    private Gson gson;
    private WidgetSettingsViewModel viewModel;
    private ApiService apiService;
    private FirebaseAnalytics analytics;
    private AppWidgetManager appWidgetManager;
    /**
     * Holds the settings of a widget that is not pinned yet; saveTempSettings fills it before the
     * pin request.
     */
    private SharedPreferences tempPrefs;
    /**
     * Passed to NoteAppWidget.saveWidgetSettings when an existing widget is restyled.
     */
    private SharedPreferences notePrefs;
    /**
     * Parallel to applyColors: entry i here is the title-frame color that goes with card color i,
     * and applyCardColor relies on that shared index.
     */
    private int[] backgroundColors;
    private int[] applyColors;
    private String[] imageSizeOptions;
    /**
     * Current palette title-frame color. pickedColor, when non-zero, takes its place in the
     * preview.
     */
    private int backgroundColor;
    /**
     * Current card color from the palette, used for the card background at the current alpha.
     */
    private int applyColor;

    private CardView cardView;
    private FrameLayout titleFrame;
    private TextView titleText;
    private TextView noteText;
    private LinearLayout backgroundLayout;
    private TextView imageSizeText;
    private RecyclerView colorRecycler;
    private RecyclerView wallpaperRecycler;
    private ColorPickerAdapter colorAdapter;
    private WallpaperAdapter wallpaperAdapter;

    /**
     * Full decode of the applied image; blur and transparency always start from this bitmap.
     */
    private Bitmap originalBitmap;
    /**
     * Blurred copy of originalBitmap, or null when the radius is 0; when set, the transparency
     * handler uses it as its base.
     */
    private Bitmap blurredBitmap;
    /**
     * The base bitmap with the current alpha applied, rebuilt on every seek bar change while a
     * wallpaper is set.
     */
    private Bitmap transparentBitmap;

    private SeekBar transparencySeekBar;

    // READ INTENT =================================================================================

    /**
     * Opens this screen for a note, with exactly the extras readIntentExtras reads. widgetId -1
     * pins a new widget; an existing widget's id restyles that widget.
     */
    public static Intent newIntent(Context context, NoteData noteData, int widgetId) {
        Intent intent = new Intent(context, CustomWidgetActivity.class);
        intent.putExtra("widget_id_key", widgetId);
        intent.putExtra("title_key", noteData.getTitle());
        intent.putExtra("body_key", noteData.getBody());
        intent.putExtra("color_key", noteData.getApplyColor());
        intent.putExtra("note_id_key", noteData.getNoteId());
        intent.putExtra("is_checklist_key", noteData.isChecklist());
        intent.putIntegerArrayListExtra("strikethough_indexes_key", noteData.getStrikethroughIndexes());
        return intent;
    }

    /**
     * With no extras at all, the fields keep their defaults and only the strikethrough list is
     * set, to an empty list.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt("widget_id_key", -1);
            noteTitle = extras.getString("title_key", "");
            noteBody = extras.getString("body_key", "");
            initialColor = extras.getInt("color_key", 0);
            noteId = extras.getLong("note_id_key", 0L);
            isChecklist = extras.getBoolean("is_checklist_key", false);
            // Bundle returns null when the key is absent, so the list can be null from here.
            strikethroughIndexes = extras.getIntegerArrayList("strikethough_indexes_key");
        } else {
            strikethroughIndexes = new ArrayList<>();
        }
    }

    /**
     * Returns the palette index of initialColor. The fallback index 1 is the same default that
     * clearWidgetWallpaper selects.
     */
    private int findColorIndex() {
        // Linear search over the palette; if a color appears twice, the first index wins.
        for (int i = 0; i < applyColors.length; i++) {
            if (initialColor == applyColors[i]) {
                return i;
            }
        }
        // Fall back to the default color
        return 1;
    }

    // INIT ========================================================================================

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.label_customize_widget));
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    /**
     * Must run after setContentView and readIntentExtras, because the views are looked up in the
     * inflated layout and the display and palette steps read the note fields.
     */
    private void initViews() {
        // Scoped to this activity. Each dialog receives this same instance, so its writes reach
        // the observers registered in onCreate.
        viewModel = new ViewModelProvider(this).get(WidgetSettingsViewModel.class);
        appWidgetManager = AppWidgetManager.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(this);
        gson = new Gson();
        tempPrefs = getSharedPreferences("pref_note_widget_temp", Context.MODE_PRIVATE);
        notePrefs = getSharedPreferences("prefs_note", Context.MODE_PRIVATE);

        // Loaded before setupColorList and updateImageSizeText, which both index into these
        // arrays.
        backgroundColors = getResources().getIntArray(R.array.arr_background);
        applyColors = getResources().getIntArray(R.array.arr_color_apply);
        imageSizeOptions = getResources().getStringArray(R.array.arr_image_size_options);

        CardView addCard = findViewById(R.id.card_add_custom_widget);
        CardView newBackgroundCard = findViewById(R.id.card_new_background_widget);
        cardView = findViewById(R.id.card_custom_widget);
        titleFrame = findViewById(R.id.frame_title_custom_widget);
        titleText = findViewById(R.id.tv_title_note_custom_widget);
        noteText = findViewById(R.id.tv_note_custom_widget);
        backgroundLayout = findViewById(R.id.linear_layout_custom_widget);
        imageSizeText = findViewById(R.id.tv_image_size_custom_widget);
        ImageView clearImageView = findViewById(R.id.imv_clear_image_custom_widget);
        ImageView customColorView = findViewById(R.id.imv_custom_color_custom_widget);
        ImageView blurImageView = findViewById(R.id.imv_blur_image_custom_widget);
        transparencySeekBar = findViewById(R.id.seek_bar_transparency_custom_widget);
        RelativeLayout imageSizeLayout = findViewById(R.id.relative_layout_image_size_custom_widget);

        // Order matters: transparencySeekBar is found above before setupTransparencySeekBar
        // attaches its listener, and updateImageSizeText needs imageSizeOptions.
        displayNoteText();
        setupColorList();
        setupWallpaperList();
        applySystemBarColors();
        setupTransparencySeekBar();
        setupTextColorViews();
        setupTextSizeViews();
        updateImageSizeText();

        clearImageView.setOnClickListener(this);
        customColorView.setOnClickListener(this);
        blurImageView.setOnClickListener(this);
        addCard.setOnClickListener(this);
        newBackgroundCard.setOnClickListener(this);
        imageSizeLayout.setOnClickListener(this);
    }

    private void displayNoteText() {
        titleText.setText(noteTitle);
        // Strikethrough spans are built only for a checklist with at least one index; anything
        // else is shown as plain body text.
        if (isChecklist && (strikethroughIndexes != null) && (strikethroughIndexes.size() != 0)) {
            StringBuilder sb = new StringBuilder(noteBody);
            SpannableStringBuilder rebuiltStrike = AppHelper.buildStrikethroughText(sb, strikethroughIndexes);
            noteText.setText(rebuiltStrike, TextView.BufferType.SPANNABLE);
        } else {
            noteText.setText(noteBody);
        }
    }

    private void setupColorList() {
        colorRecycler = findViewById(R.id.recycler_view_color_custom_widget);
        colorRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        // Falls back to index 1 when the note's color is not in the palette, so some entry is
        // always selected.
        int defaultIndex = findColorIndex();

        colorAdapter = new ColorPickerAdapter(this, backgroundColors, applyColors, defaultIndex);
        colorAdapter.setOnColorPickListener(this);
        colorRecycler.setAdapter(colorAdapter);
    }

    private void setupWallpaperList() {
        wallpaperRecycler = findViewById(R.id.recycler_view_wallpaper_custom_widget);
        // Two rows scrolling horizontally, so items fill column by column.
        GridLayoutManager manager = new GridLayoutManager(this, 2,
                GridLayoutManager.HORIZONTAL, false);
        wallpaperRecycler.setLayoutManager(manager);

        // Items are appended default, then Christmas, then year, so default item i sits at adapter
        // position i and the first Christmas item follows the last default one. onWallpaperPicked
        // relies on this order for position 0.
        List<WallpaperItem> items = new ArrayList<>();
        for (int i = 0; i < BackgroundDialog.DEFAULT_WALLPAPERS.length; ++i) {
            items.add(new WallpaperItem(BackgroundDialog.DEFAULT_WALLPAPERS[i], String.format(defaultWallpaperFormat, i)));
        }
        for (int i = 0; i < BackgroundDialog.CHRISTMAS_WALLPAPERS.length; ++i) {
            items.add(new WallpaperItem(BackgroundDialog.CHRISTMAS_WALLPAPERS[i], String.format(christmasWallpaperFormat, i + 100)));
        }
        for (int i = 0; i < BackgroundDialog.YEAR_WALLPAPERS.length; ++i) {
            items.add(new WallpaperItem(BackgroundDialog.YEAR_WALLPAPERS[i], String.format(yearWallpaperFormat, i + 100)));
        }

        wallpaperAdapter = new WallpaperAdapter(this, items, null,
                null);
        wallpaperAdapter.setOnWallpaperPickListener(this);
        wallpaperRecycler.setAdapter(wallpaperAdapter);
    }

    private void initApiService() {
        // Retrofit answers on the main thread by itself only on Android's own VM; the callbacks touch views.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://example.com/")
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * The translucent-status flag is cleared and the draws-system-bar-backgrounds flag added
     * because the window honors setStatusBarColor and setNavigationBarColor only under those
     * flags.
     */
    private void applySystemBarColors() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(getResources()
                .getColor(R.color.colorBackgroundCustomWidget));
        window.setStatusBarColor(getResources().getColor(R.color.colorBackgroundCustomWidget));
    }

    private void setupTransparencySeekBar() {
        TextView percentageText = findViewById(R.id.tv_percentage_transparency_custom_widget);

        // On each change it recomputes alpha and repaints the title frame, the card and, when a
        // wallpaper is applied, the background bitmap.
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Locale.US keeps the percentage digits in one fixed form, whatever locale
                // attachBaseContext set up.
                percentageText.setText(String.format(Locale.US, "%d%%", progress));

                // Transparency level
                float alphaFloat = 1f - (progress / 100f);
                // Stored so that buildWidgetSettings, applyCardColor and the color observer reuse
                // the same transparency.
                alpha = alphaFloat;

                // Update back color
                int color = pickedColor != 0 ? pickedColor : backgroundColor;
                // The custom color wins over the palette background whenever one is set.
                int semiColor = AppHelper.withAlpha(color, alphaFloat);
                titleFrame.setBackgroundColor(semiColor);

                // Update apply color
                int semiApplyColor = AppHelper.withAlpha(applyColor, alphaFloat);
                cardView.setCardBackgroundColor(semiApplyColor);

                // Update background custom wallpaper
                if (wallpaperId >= 0) {
                    // Base bitmap
                    Bitmap base = (blurredBitmap != null) ? blurredBitmap : originalBitmap;

                    // Update bitmap transparent
                    transparentBitmap = AppHelper.setBitmapAlpha(base,
                            (int) (alphaFloat * 255));
                    // For example, progress 40 gives alpha 0.6, and the bitmap alpha passed is
                    // (int)(0.6 * 255) = 153. The base is the blurred bitmap if one exists,
                    // otherwise the original.
                    backgroundLayout.setBackground(new BitmapDrawable(getResources(),
                            transparentBitmap));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });
    }

    /**
     * The black swatch is tinted via an SRC_IN color filter on its background drawable. Both
     * swatches route their clicks through onClick to applyTextColor.
     */
    private void setupTextColorViews() {
        ImageView blackTextView = findViewById(R.id.imv_black_text_color_custom_widget);
        FrameLayout whiteTextLayout = findViewById(R.id.frame_white_text_color_custom_widget);

        blackTextView.getBackground().setColorFilter(Color.BLACK,
                PorterDuff.Mode.SRC_IN);

        blackTextView.setOnClickListener(this);
        whiteTextLayout.setOnClickListener(this);
    }

    /**
     * The four views map to levels 1 to 4, which applyTextSizeLevel turns into 12, 14, 16 and 20.
     */
    private void setupTextSizeViews() {
        TextView textSize12 = findViewById(R.id.tv_size_h1_custom_widget);
        TextView textSize14 = findViewById(R.id.tv_size_h2_custom_widget);
        TextView textSize16 = findViewById(R.id.tv_size_h3_custom_widget);
        TextView textSize20 = findViewById(R.id.tv_size_h4_custom_widget);

        textSize12.setOnClickListener(this);
        textSize14.setOnClickListener(this);
        textSize16.setOnClickListener(this);
        textSize20.setOnClickListener(this);
    }

    /**
     * If initialColor is not in arr_color_apply, the palette's default (index 1, the one the
     * palette shows selected) is applied.
     */
    private void restoreInitialColor() {
        // Runs after initViews because it needs applyColors and the views; alpha is still 1.0
        // here, so the colors are painted opaque.
        applyCardColor(applyColors[findColorIndex()]);
    }

    private void scrollToWallpaperSection() {
        // Deferred by 100 ms and posted to the view, so the scroll runs after the current layout
        // pass.
        wallpaperRecycler.postDelayed(this::scrollWallpaperList, 100);
    }

    private void scrollWallpaperList() {
        wallpaperRecycler.scrollToPosition(62);
    }


    private void scrollColorList() {
        // Position 1 is the same default palette index that clearWidgetWallpaper selects.
        colorRecycler.scrollToPosition(1);
    }

    // OBSERVE =====================================================================================

    private void observeBackgroundColor() {
        // Registered with this activity as owner, so changes are delivered only while the activity
        // is started, and the observer is dropped on destroy.
        viewModel.getBackgroundColor().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer pickColor) {
                // 0 means no custom color. Ignoring it keeps the previous pickedColor.
                if (pickColor == 0) {
                    return;
                }

                // From now on the seek bar handler paints the title frame with this color instead
                // of backgroundColor, until onColorPicked resets it to 0.
                pickedColor = pickColor;

                // Title Frame
                int color;
                // The exact comparison holds because alpha is only ever 1.0f or 1 - progress/100,
                // and progress 0 yields exactly 1.
                if (alpha == 1.0f) {
                    titleFrame.setBackgroundColor(pickColor);
                } else {
                    color = AppHelper.withAlpha(pickColor, alpha);
                    titleFrame.setBackgroundColor(color);
                }
            }
        });
    }

    private void observeBlurRadius() {
        viewModel.getBlurRadius().observe(this, new Observer<Float>() {
            @Override
            public void onChanged(Float radius) {
                // Negative radii and blurs requested while no wallpaper is applied are both
                // dropped, leaving blurRadius unchanged.
                if (radius < 0 || wallpaperId < 0) return;

                blurRadius = radius;

                // A radius of 0 drops the blurred copy and shows the full original again.
                if (radius == 0f) {
                    blurredBitmap = null;
                    backgroundLayout.setBackground(new BitmapDrawable(getResources(),
                            originalBitmap));
                } else {
                    // Every applied image has wallpaperId 2024: its width picks the sample size.
                    int sample = (wallpaperId == 2024)
                            ? calculateSampleSize(originalBitmap)
                            : defaultSampleSize;
                    // For example, an image 500 px wide gets sample 2 from calculateSampleSize,
                    // and one 1024 px wide gets sample 4.
                    blurredBitmap = AppHelper.blurBitmapScaled(getApplicationContext(),
                            originalBitmap, sample, radius);

                    // Set blurBitmap to layout
                    backgroundLayout.setBackground(new BitmapDrawable(getResources(),
                            blurredBitmap));
                }
            }
        });
    }

    private void observeImageSize() {
        viewModel.getImageSize().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer size) {
                // Non-positive sizes are ignored, so imageSize keeps its last valid value.
                if (size <= 0) {
                    return;
                }
                imageSize = size;
                updateImageSizeText();
            }
        });
    }

    // CLICK =======================================================================================

    private void clearWidgetWallpaper() {
        // wallpaperId is reset before applyCardColor runs below, because applyCardColor removes
        // the layout background only while wallpaperId is negative.
        wallpaperId = -1;
        pickedColor = 0;
        backgroundColor = backgroundColors[1];
        applyColor = applyColors[1];
        // Set to 0 rather than -1, the value an applied wallpaper also starts from.
        blurRadius = 0f;
        textColor = Color.BLACK;
        textSize = 14;
        alpha = 1.0f;
        imageSize = 600;

        originalBitmap = null;
        blurredBitmap = null;
        transparentBitmap = null;

        // Index 1 is the palette default; this call repaints the card and the title frame and
        // clears the wallpaper.
        applyCardColor(applyColors[1]);
        applyTextColor(Color.BLACK);
        // Level 2 corresponds to 14, the default textSize.
        applyTextSizeLevel(2);
        updateImageSizeText();

        // If progress was non-zero, this fires onProgressChanged, which repaints everything at
        // alpha 1.
        transparencySeekBar.setProgress(0);

        // Scroll to default, clear selection
        colorAdapter.setSelectedPosition(1);
        colorRecycler.postDelayed(this::scrollColorList, 100);
        wallpaperAdapter.clearSelection();
    }

    /**
     * The dialog writes its color into the view model, where observeBackgroundColor picks it up.
     * It is not cancelable and does not dim the screen behind it, so the preview stays visible
     * while choosing.
     */
    private void showCustomColorDialog() {
        CustomColorDialog customColorDialog = new CustomColorDialog(this, viewModel);
        customColorDialog.setCancelable(false);
        customColorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        customColorDialog.show();
    }

    /**
     * Blurring needs an applied wallpaper and full opacity; otherwise a toast explains which
     * condition is missing and no dialog opens.
     */
    private void showBlurDialog() {
        if (wallpaperId < 0) {
            Toast.makeText(this, getResources().getString(R.string.toast_warning_set_wallpaper),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (alpha < 1.0f) {
            Toast.makeText(this,
                    getResources().getString(R.string.toast_reset_transparency_blur),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog receives the current radius and reports its result through the view model to
        // observeBlurRadius.
        BlurRadiusDialog blurRadiusDialog = new BlurRadiusDialog(this, viewModel, blurRadius);
        blurRadiusDialog.show();
    }

    private void showImageSizeDialog() {
        // Image size matters only with a wallpaper, so without one only a toast is shown.
        if (wallpaperId < 0) {
            Toast.makeText(this, getResources()
                            .getString(R.string.toast_set_wallpaper_image_quality),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        ImageSizeDialog dialog = new ImageSizeDialog(this, viewModel, imageSize);
        dialog.show();
    }

    private void applyTextColor(int color) {
        titleText.setTextColor(color);
        noteText.setTextColor(color);
        textColor = color;
    }

    /**
     * Only the body text is resized; the title keeps its size. A level outside 1 to 4 changes
     * nothing.
     */
    private void applyTextSizeLevel(int level) {
        switch (level) {
            case 1:
                textSize = 12;
                noteText.setTextSize(12);
                break;
            case 2:
                textSize = 14;
                noteText.setTextSize(14);
                break;
            case 3:
                textSize = 16;
                noteText.setTextSize(16);
                break;
            case 4:
                textSize = 20;
                noteText.setTextSize(20);
                break;
        }
    }

    // HANDLE LOGIC ================================================================================

    private void updateImageSizeText() {
        String label = getImageSizeLabel(imageSize);
        imageSizeText.setText(label);
    }

    /**
     * Finds the palette index of the given card color and sets both paired colors from it. A color
     * not in the palette leaves everything unchanged.
     */
    private void applyCardColor(int apply) {
        // Get background color based on apply
        for (int i = 0; i < applyColors.length; ++i) {
            if (apply == applyColors[i]) {
                applyColor = apply;
                backgroundColor = backgroundColors[i];
                // With no wallpaper, the background is cleared so that only the card color shows.
                if (wallpaperId < 0) backgroundLayout.setBackground(null);

                cardView.setCardBackgroundColor(AppHelper.withAlpha(apply, alpha));

                // For example, with alpha 0.7 the title frame gets the paired background color at
                // 0.7 opacity instead of opaque.
                if (alpha != 1.0f) {
                    int color = AppHelper.withAlpha(backgroundColor, alpha);
                    titleFrame.setBackgroundColor(color);
                } else {
                    titleFrame.setBackgroundColor(backgroundColors[i]);
                }

                return;
            }
        }
    }

    /**
     * The palette background goes into the pickedColor slot and the custom color into the
     * customColor slot; the readers of NoteData depend on this mapping.
     */
    private NoteData buildWidgetSettings() {
        NoteData settings = new NoteData();
        settings.setTitle(noteTitle);
        settings.setBody(noteBody);
        settings.setPickedColor(backgroundColor);
        settings.setApplyColor(applyColor);
        settings.setNoteId(noteId);
        settings.setChecklist(isChecklist);
        settings.setStrikethroughIndexes(strikethroughIndexes);
        settings.setCustomColor(pickedColor);
        settings.setWallpaperId(wallpaperId);
        settings.setBlurRadius(blurRadius);
        settings.setCustomWallpaperPath(customWallpaperPath);
        settings.setAlpha(alpha);
        settings.setTextColor(textColor);
        settings.setTextSize(textSize);
        settings.setImageSize(imageSize);
        return settings;
    }

    /**
     * widgetId from the intent decides between restyling an existing widget and pinning a new one.
     */
    private void saveWidget() {
        NoteData settings = buildWidgetSettings();
        if (widgetId != -1) {
            updateExistingWidget(settings);
        } else {
            createNewWidget(settings);
        }
    }

    private void updateExistingWidget(NoteData settings) {
        // Settings are saved before the views are built, so the stored settings match what the
        // widget shows.
        NoteAppWidget.saveWidgetSettings(notePrefs, widgetId, settings);
        RemoteViews remoteViews = NoteAppWidget.buildRemoteViews(this, settings);
        remoteViews.setOnClickPendingIntent(R.id.note_layout_widget,
                NoteAppWidget.createNoteClickIntent(this, settings, widgetId));
        remoteViews.setOnClickPendingIntent(R.id.imv_drop_widget,
                NoteAppWidget.createDropIntent(this, widgetId));
        // The updated widget gets two click targets: the note layout and the drop icon, each bound
        // to its own PendingIntent.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);

        Intent result = new Intent();
        // Returns the widget id with RESULT_OK before closing the screen.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);
        finish();
    }

    private void createNewWidget(NoteData settings) {
        // Written before the pin request, so the settings are already stored when the request is
        // sent.
        saveTempSettings(settings);
        if (appWidgetManager.isRequestPinAppWidgetSupported()) {
            requestPinWidget();
        } else {
            new WarningDialog(this, getResources().getString(R.string.tv_attention),
                    getResources().getString(R.string.tv_device_not_support_widget_inapp),
                    R.drawable.ic_warning_widget).show();
        }
    }

    /**
     * Copies every NoteData field under its own key into the temporary preferences; apply()
     * updates memory at once and writes to disk in the background.
     */
    private void saveTempSettings(NoteData settings) {
        SharedPreferences.Editor editor = tempPrefs.edit();
        editor.putString("title_widget_temp", settings.getTitle());
        editor.putString("body_widget_temp", settings.getBody());
        editor.putInt("pick_color_widget_temp", settings.getPickedColor());
        editor.putInt("apply_color_widget_temp", settings.getApplyColor());
        editor.putLong("note_id_widget_temp", settings.getNoteId());
        editor.putBoolean("is_list_widget_temp", settings.isChecklist());

        // The index list is stored as a JSON string; Gson writes a null list as the text null.
        String JSONStrikethroughIndexes = gson.toJson(settings.getStrikethroughIndexes());
        editor.putString("strikethrough_indexes_temp", JSONStrikethroughIndexes);

        editor.putInt("custom_color_widget_temp", settings.getCustomColor());
        editor.putInt("wallpaper_id_widget_temp", settings.getWallpaperId());
        editor.putFloat("blur_radius_widget_temp", settings.getBlurRadius());
        editor.putString("custom_wallpaper_path_widget_temp",
                settings.getCustomWallpaperPath());
        editor.putFloat("alpha_widget_temp", settings.getAlpha());
        editor.putInt("text_color_widget_temp", settings.getTextColor());
        editor.putInt("text_size_widget_temp", settings.getTextSize());
        editor.putInt("image_size_widget_temp", settings.getImageSize());
        editor.apply();
    }

    private void requestPinWidget() {
        ComponentName provider = new ComponentName(getApplicationContext(),
                NoteAppWidget.class);
        Intent successCallback = new Intent(getApplicationContext(), WidgetReceiver.class);
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent for every pin
        // request. FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent successPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, successCallback, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // No configuration extras are passed; the success callback is a broadcast to
        // WidgetReceiver.
        appWidgetManager.requestPinAppWidget(provider, null, successPendingIntent);
    }

    private void logAnalyticsEvent(String btnId, String event) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(event, bundle);
    }

    private void applyLocalWallpaper(int position, String input) {
        // Get local path
        File file = new File(getFilesDir(), input);
        // A missing file leaves the current wallpaper and settings untouched.
        if (!file.exists()) return;

        // Set background custom wallpaper
        customWallpaperPath = file.getAbsolutePath();
        if (customWallpaperPath.isEmpty()) return;

        // Reset variables
        wallpaperId = 2024;
        // Blur, transparency and image size restart from their defaults for each newly applied
        // image.
        blurRadius = 0f;
        alpha = 1.0f;
        imageSize = 600;

        // Set background wallpaper
        originalBitmap = BitmapFactory.decodeFile(customWallpaperPath);
        blurredBitmap = null;
        transparentBitmap = null;

        // Get scale bitmap
        Bitmap scaledBitmap = AppHelper.scaleBitmapToLayout(backgroundLayout,
                customWallpaperPath);

        // The preview shows a copy scaled to the layout, while originalBitmap keeps the full
        // decode as the base for blur and alpha.
        backgroundLayout.setBackground(new BitmapDrawable(getResources(), scaledBitmap));
        // Setting progress to 0 brings the seek bar in line with the alpha of 1.0 set above.
        transparencySeekBar.setProgress(0);
        updateImageSizeText();
    }

    private void downloadWallpaper(int position, String input) {
        // input is the wallpaper file name, and the URL is built from wallpaperUrlFormat.
        Call<ResponseBody> call = apiService.downloadWallpaperFile(String.format(wallpaperUrlFormat, input));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The callback executor delivers these callbacks on the main thread, so views and
                // the adapter are touched directly.
                if (response.isSuccessful()) {
                    // Saves the body under input, the same name that applyLocalWallpaper then
                    // resolves under getFilesDir.
                    boolean success = AppHelper.downloadToFile(getApplicationContext(), response.body(), input);
                    if (success) {
                        // The item is redrawn first, then the wallpaper is applied from the file
                        // just written.
                        wallpaperAdapter.notifyItemChanged(position);
                        applyLocalWallpaper(position, input);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.toast_failed_save_wallpaper),
                                Toast.LENGTH_SHORT).show();
                        // Passing -1 undoes the setLoadingPosition(position) call made in
                        // onWallpaperPicked.
                        wallpaperAdapter.setLoadingPosition(-1);
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_failed_download_wallpaper),
                            Toast.LENGTH_SHORT).show();
                    wallpaperAdapter.setLoadingPosition(-1);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached on network errors and other exceptions; an HTTP error status goes to
                // onResponse instead.
                Log.d(logTag, "onFailure: " + t.toString());
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.toast_failed_download_wallpaper),
                        Toast.LENGTH_SHORT).show();
                wallpaperAdapter.setLoadingPosition(-1);
            }
        });
    }

    private void pickImageFromGallery() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 2024 is the one onActivityResult checks to start the crop.
        startActivityForResult(pickPhotoIntent, 2024);
    }

    private void startCrop(Uri sourceUri) {
        // A random file name in the cache directory keeps crops from overwriting each other.
        String name = UUID.randomUUID().toString();
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), name + ".png"));

        // Forces a square crop of at most 1024 by 1024; the result arrives in onActivityResult
        // with UCrop.REQUEST_CROP.
        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(1024, 1024)
                .start(this);
    }

    // HANDLE UTILS ================================================================================

    private int calculateSampleSize(Bitmap original) {
        // With largeSampleSize 4, an image up to 600 px wide gets sample 2 and a wider one gets 4.
        return (original.getWidth() <= 600) ? largeSampleSize - 2 : largeSampleSize;
    }

    /**
     * IMAGE_SIZES and imageSizeOptions are parallel arrays; a value not in IMAGE_SIZES falls back
     * to the label at index 1.
     */
    private String getImageSizeLabel(int value) {
        for (int i = 0; i < ImageSizeDialog.IMAGE_SIZES.length; ++i) {
            if (value == ImageSizeDialog.IMAGE_SIZES[i]) {
                return imageSizeOptions[i];
            }
        }
        return imageSizeOptions[1];
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // All resources of this screen come from the context that LocaleContextWrapper.wrap
        // returns.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    // OVERRIDE ====================================================================================

    @Override
    public void onColorPicked(int color) {
        // A color of 0 is ignored. Any other palette pick drops the custom color, so the paired
        // palette background shows again.
        if (color == 0) return;

        pickedColor = 0;
        applyCardColor(color);
    }

    @Override
    public void onWallpaperPicked(int position, String input, int mode) {
        // Position 0 in the default mode is the choose-your-own entry and opens the gallery
        // instead of a stored wallpaper.
        if (position == 0 && mode == WallpaperAdapter.MODE_DEFAULT) {
            // Choose your own
            pickImageFromGallery();
        } else {
            // Files already in app storage are applied at once; otherwise a download is started,
            // but only while the network is connected.
            boolean isLocalReady = AppHelper.isInternalFileReady(this, input);
            if (isLocalReady) {
                applyLocalWallpaper(position, input);
            } else {
                // Download first
                boolean isNetworkConnected = AppHelper.isNetworkConnected(this);
                if (!isNetworkConnected) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_warning_no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Marks the item as loading; every failure path in downloadWallpaper clears it
                // again with -1.
                wallpaperAdapter.setLoadingPosition(position);
                downloadWallpaper(position, input);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Picked wallpaper
        if (requestCode == 2024) {
            // A cancelled pick or missing data simply ends the flow.
            if (resultCode != RESULT_OK || data == null) return;

            Uri uri = data.getData();
            startCrop(uri);
        }

        // Cropped wallpaper
        else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK && data != null) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    // The cropped image is copied to a PNG; an empty path means the copy failed,
                    // and the current wallpaper is kept.
                    String copiedPath = AppHelper.copyUriToPng(this, resultUri);
                    if (copiedPath.isEmpty()) return;
                    customWallpaperPath = copiedPath;

                    // Reset variables
                    wallpaperId = 2024;
                    // Resets blur, transparency and image size in the same way as
                    // applyLocalWallpaper.
                    blurRadius = 0f;
                    alpha = 1.0f;
                    imageSize = 600;

                    // Set background wallpaper
                    originalBitmap = BitmapFactory.decodeFile(customWallpaperPath);
                    blurredBitmap = null;
                    transparentBitmap = null;

                    // Get scale bitmap
                    Bitmap scaledBitmap = AppHelper.scaleBitmapToLayout(backgroundLayout,
                            customWallpaperPath);

                    backgroundLayout.setBackground(new BitmapDrawable(getResources(),
                            scaledBitmap));
                    // Setting progress to 0 brings the seek bar in line with the new alpha of 1.0.
                    transparencySeekBar.setProgress(0);
                    updateImageSizeText();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the views registered in initViews, setupTextColorViews and setupTextSizeViews reach
        // here; any other id falls through without effect.
        switch (view.getId()) {
            case R.id.card_new_background_widget:
                scrollToWallpaperSection();
                break;
            case R.id.card_add_custom_widget:
                saveWidget();
                break;
            case R.id.imv_clear_image_custom_widget:
                clearWidgetWallpaper();
                break;
            case R.id.imv_custom_color_custom_widget:
                showCustomColorDialog();
                break;
            case R.id.imv_blur_image_custom_widget:
                showBlurDialog();
                break;
            case R.id.relative_layout_image_size_custom_widget:
                showImageSizeDialog();
                break;
            case R.id.tv_size_h1_custom_widget:
                applyTextSizeLevel(1);
                break;
            case R.id.tv_size_h2_custom_widget:
                applyTextSizeLevel(2);
                break;
            case R.id.tv_size_h3_custom_widget:
                applyTextSizeLevel(3);
                break;
            case R.id.tv_size_h4_custom_widget:
                applyTextSizeLevel(4);
                break;
            case R.id.frame_white_text_color_custom_widget:
                applyTextColor(Color.WHITE);
                break;
            case R.id.imv_black_text_color_custom_widget:
                applyTextColor(Color.BLACK);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout is inflated before any view lookup, the extras are read before
        // initViews uses them, and the initial color and observers come after the views exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_widget);
        readIntentExtras();
        setupToolbar();
        initViews();
        initApiService();

        restoreInitialColor();
        // Observers are registered last; LiveData delivers a pending value once the activity
        // starts, and each observer drops values that mean "unset".
        observeBackgroundColor();
        observeBlurRadius();
        observeImageSize();

        logAnalyticsEvent("view_custom_widget_activity", "ViewCustomWidgetActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Navigate back to previous screen
        if (itemId == android.R.id.home) {
            finish();
        }

        return true;
    }
}
