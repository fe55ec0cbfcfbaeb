/*
 * Bottom sheet that lets the user pick a note color, a wallpaper from three built-in sets, or ask
 * for blur or a custom wallpaper, and forwards each choice to listeners set by the caller.
 * onCreate inflates the layout and then builds the color list, the wallpaper grid and the Retrofit
 * service, in that order. A wallpaper tap arrives through WallpaperAdapter; a file not yet stored
 * is downloaded, written under a temporary name, cropped to the size given to the constructor and
 * saved under its own file name before the wallpaper listener hears of it. The two cards switch
 * the grid between the default set and a seasonal set.
 */
package app.wallpaper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.api.ApiService;

import app.util.AppHelper;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class BackgroundDialog extends BottomSheetDialog implements
        ColorPickerAdapter.OnColorPickListener,
        WallpaperAdapter.OnWallpaperPickListener,
        View.OnClickListener {

    /**
     * Thumbnail resources of the default set; the index in this array is the number in its file
     * name, so entry 3 pairs with default3.png. Entry 0 holds no drawable: in default mode that
     * row is the customize tile and is neither loaded nor downloaded.
     */
    public static final int[] DEFAULT_WALLPAPERS = {
            0,
            R.drawable.ic_default1,
            R.drawable.ic_default2,
            R.drawable.ic_default3,
            R.drawable.ic_default4,
            R.drawable.ic_default5,
            R.drawable.ic_default6,
            R.drawable.ic_default7,
            R.drawable.ic_default8,
            R.drawable.ic_default9,
            R.drawable.ic_default10,
            R.drawable.ic_default11,
            R.drawable.ic_default12,
            R.drawable.ic_default13,
            R.drawable.ic_default14,
            R.drawable.ic_default15,
            R.drawable.ic_default16,
            R.drawable.ic_default17,
            R.drawable.ic_default18,
            R.drawable.ic_default19,
            R.drawable.ic_default20,
            R.drawable.ic_default21,
            R.drawable.ic_default22,
            R.drawable.ic_default23,
            R.drawable.ic_default24,
            R.drawable.ic_default25,
            R.drawable.ic_default26,
            R.drawable.ic_default27,
            R.drawable.ic_default28,
            R.drawable.ic_default29,
            R.drawable.ic_default30,
            R.drawable.ic_default31,
            R.drawable.ic_default32,
            R.drawable.ic_default33,
            R.drawable.ic_default34,
            R.drawable.ic_default35,
            R.drawable.ic_default36,
            R.drawable.ic_default37,
            R.drawable.ic_default38,
            R.drawable.ic_default39,
            R.drawable.ic_default40,
            R.drawable.ic_default41,
            R.drawable.ic_default42,
            R.drawable.ic_default43,
            R.drawable.ic_default44,
            R.drawable.ic_default45,
            R.drawable.ic_default46,
            R.drawable.ic_default47,
            R.drawable.ic_default48,
            R.drawable.ic_default49,
            R.drawable.ic_default50,
            R.drawable.ic_default51,
            R.drawable.ic_default52,
            R.drawable.ic_default53,
            R.drawable.ic_default54,
            R.drawable.ic_default55,
    };

    /**
     * Christmas thumbnails; file numbers start at 100, so entry 0 pairs with christmas100.png and
     * entry 8 with christmas108.png.
     */
    public static final int[] CHRISTMAS_WALLPAPERS = {
            R.drawable.ic_christmas100,
            R.drawable.ic_christmas101,
            R.drawable.ic_christmas102,
            R.drawable.ic_christmas103,
            R.drawable.ic_christmas104,
            R.drawable.ic_christmas105,
            R.drawable.ic_christmas106,
            R.drawable.ic_christmas107,
            R.drawable.ic_christmas108,
    };

    /**
     * Year thumbnails, numbered from 100 like the Christmas set: entry 7 pairs with year107.png.
     */
    public static final int[] YEAR_WALLPAPERS = {
            R.drawable.ic_year100,
            R.drawable.ic_year101,
            R.drawable.ic_year102,
            R.drawable.ic_year103,
            R.drawable.ic_year104,
            R.drawable.ic_year105,
            R.drawable.ic_year106,
            R.drawable.ic_year107,
    };


    /**
     * Full download URL for a wallpaper file, where %s takes the file name, giving the base
     * followed by /wallpaper-v2/default3.png. The base comes from the pentanote.download.base
     * system property when it is set, else from the fallback.
     */
    public static String WALLPAPER_URL_FORMAT = System.getProperty("pentanote.download.base", "https://wallpapers.example") + "/wallpaper-v2/%s";

    public static String DEFAULT_FILE_FORMAT = "default%d.png";       // %d -> number .png
    public static String CHRISTMAS_FILE_FORMAT = "christmas%d.png";   // %d -> number .png
    public static String YEAR_FILE_FORMAT = "year%d.png";             // %d -> number .png

    private String logTag = BackgroundDialog.class.getSimpleName();

    private WallpaperAdapter wallpaperAdapter;

    private ColorSelectionListener colorListener;
    private OnWallpaperSelectedListener wallpaperListener;

    private BlurRequestListener blurRequestListener;

    private ApiService apiService;

    /**
     * Color in use when the dialog opened; only used to preselect its entry in the color list.
     */
    private int currentColor;
    /**
     * Target size handed to the crop step after each download.
     */
    private float imageWidth;
    private float imageHeight;

    /**
     * Colors reported to the color listener, loaded in setupColorList; indexOfCurrentColor needs
     * it set first.
     */
    private int[] applyColors;

    private CustomizeRequestListener customizeListener;

    public BackgroundDialog(Context context, int currentColor, float imageWidth, float imageHeight) {
        super(context);
        this.currentColor = currentColor;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Fetches one wallpaper asynchronously; the callbacks run on the main thread through the
     * executor set in initApiService, so they may touch the adapter and show toasts. The caller
     * has already marked position as loading.
     */
    private void downloadWallpaper(int position, String fileName) {
        Call<ResponseBody> downloadCall = apiService.downloadWallpaperFile(String.format(WALLPAPER_URL_FORMAT, fileName));
        downloadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The raw body is written under a random temporary name; only the cropped
                    // result is saved under fileName, the name the adapter later checks.
                    String tmpName = UUID.randomUUID().toString();
                    boolean isSaved = AppHelper.downloadToFile(getContext(), response.body(), tmpName);
                    if (isSaved) {
                        boolean isCropped = AppHelper.cropAndSaveImage(getContext(), tmpName, fileName, imageWidth, imageHeight);
                        // Rebinding the row finds the file ready and hides its download frame, so
                        // this path returns without resetting the loading position.
                        if (isCropped) {
                            wallpaperAdapter.notifyItemChanged(position);
                            if (wallpaperListener != null) {
                                wallpaperListener.onWallpaperSelected(position, fileName);
                            }
                            return;
                        }
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_failed_save_wallpaper), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_failed_download_wallpaper), Toast.LENGTH_SHORT).show();
                }

                // Reached after a failed save, a failed crop (which shows no toast) or an
                // unsuccessful HTTP status; takes the spinner off the row.
                wallpaperAdapter.setLoadingPosition(-1);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion errors land here instead of in onResponse; the row goes
                // back to its download arrow.
                Log.d(logTag, "onFailure: " + t.toString());
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_failed_download_wallpaper), Toast.LENGTH_SHORT).show();
                wallpaperAdapter.setLoadingPosition(-1);
            }
        });
    }

    /**
     * Linear search for currentColor among applyColors; a color not in the list falls back to
     * index 0, so the first entry shows as selected. Example: with applyColors {A, B, C} and
     * currentColor C it returns 2.
     */
    private int indexOfCurrentColor() {
        for (int i=0; i < applyColors.length; i++) {
            if (currentColor == applyColors[i])
                return i;
        }

        return 0;
    }

    private void initApiService() {
        // Retrofit.Builder needs a base URL to build; the download itself is given the full URL
        // built from WALLPAPER_URL_FORMAT.
        String baseUrl = "https://example.com/";
        // Retrofit answers on the main thread by itself only on Android's own VM; the callbacks touch views.
        apiService = new Retrofit.Builder().baseUrl(baseUrl)
                .callbackExecutor(ContextCompat.getMainExecutor(getContext())).build().create(ApiService.class);
    }

    private void setupColorList() {
        RecyclerView recyclerViewColor = findViewById(R.id.recycler_view_color_note);

        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerViewColor.setLayoutManager(colorLayoutManager);

        // Two parallel resource arrays: previewColor is what each circle shows and applyColors is
        // what the listener receives for the same index, so the two must line up entry for entry.
        int[] previewColor = getContext().getResources().getIntArray(R.array.arr_background);
        applyColors = getContext().getResources().getIntArray(R.array.arr_color_apply);
        int listedPosition = indexOfCurrentColor();

        ColorPickerAdapter colorAdapter = new ColorPickerAdapter(getContext(), previewColor, applyColors, listedPosition);
        colorAdapter.setOnColorPickListener(this);
        recyclerViewColor.setAdapter(colorAdapter);

        // The scroll is posted with a 100 ms delay instead of run at once, so it comes after the
        // adapter has just been attached.
        recyclerViewColor.postDelayed(() -> {
            scrollToPosition(recyclerViewColor, listedPosition);
        }, 100L);
    }

    /**
     * Order matters: setupColorList fills applyColors before indexOfCurrentColor reads it, and the
     * click handlers below rely on wallpaperAdapter from setupWallpaperList.
     */
    private void initViews() {
        setupColorList();
        setupWallpaperList();
        initApiService();

        ImageView imvBlurBackground = findViewById(R.id.imv_blur_background_select);
        CardView christmasCard = findViewById(R.id.card_new0_background);
        CardView yearCard = findViewById(R.id.card_new1_background);

        imvBlurBackground.setOnClickListener(this);
        christmasCard.setOnClickListener(this);
        yearCard.setOnClickListener(this);
    }

    private void setupWallpaperList() {
        RecyclerView recyclerViewWallpaper = findViewById(R.id.recycler_view_wallpaper_note);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
        recyclerViewWallpaper.setLayoutManager(layoutManager);

        // Init default wallpapers
        List<WallpaperItem> defaultWallpapers = new ArrayList<>();
        // Index i of the resource array becomes default{i}.png, so row positions and file numbers
        // match, including the placeholder at 0 named default0.png.
        for (int i=0; i<DEFAULT_WALLPAPERS.length; i++) {
                WallpaperItem wallpaperItem = new WallpaperItem(
                        DEFAULT_WALLPAPERS[i],
                        String.format(DEFAULT_FILE_FORMAT, i)
                );

                defaultWallpapers.add(wallpaperItem);
        }

        // Init christmas wallpapers
        List<WallpaperItem> christmasWallpapers = new ArrayList<>();
        // The +100 offset matches the numbering of the seasonal files: index 2 gives
        // christmas102.png.
        for (int i=0; i<CHRISTMAS_WALLPAPERS.length; i++) {
            WallpaperItem wallpaperItem = new WallpaperItem(
                    CHRISTMAS_WALLPAPERS[i],
                    String.format(CHRISTMAS_FILE_FORMAT, i+100)
            );
            christmasWallpapers.add(wallpaperItem);
        }

        List<WallpaperItem> yearWallpapers = new ArrayList<>();
        for (int i=0; i<YEAR_WALLPAPERS.length; i++) {
            WallpaperItem wallpaperItem = new WallpaperItem(
                    YEAR_WALLPAPERS[i],
                    String.format(YEAR_FILE_FORMAT, i+100)
            );
            yearWallpapers.add(wallpaperItem);
        }

        // The adapter keeps its own copy of the default list, since switching modes clears and
        // refills the list passed first.
        wallpaperAdapter = new WallpaperAdapter(getContext(),
                defaultWallpapers,
                christmasWallpapers,
                yearWallpapers
        );

        wallpaperAdapter.setOnWallpaperPickListener(this);
        recyclerViewWallpaper.setAdapter(wallpaperAdapter);
    }

    private static void scrollToPosition(RecyclerView recyclerView, int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Hands this dialog to the listener; with no listener set the customize tile does nothing.
     */
    private void notifyCustomizeRequested() {
        if (customizeListener != null) {
            customizeListener.onCustomizeRequested(this);
        }
    }

    public void setBlurRequestListener(BlurRequestListener blurRequestListener) {
        this.blurRequestListener = blurRequestListener;
    }

    public void setCustomizeListener(CustomizeRequestListener customizeListener) {
        this.customizeListener = customizeListener;
    }

    public void setColorListener(ColorSelectionListener colorListener) {
        this.colorListener = colorListener;
    }

    public void setWallpaperListener(OnWallpaperSelectedListener wallpaperListener) {
        this.wallpaperListener = wallpaperListener;
    }

    /**
     * Forwards the apply color chosen in ColorPickerAdapter, not the preview color.
     */
    @Override
    public void onColorPicked(int selectedColor) {
        if (colorListener != null) {
            colorListener.onColorSelected(selectedColor);
        }
    }

    /**
     * Position 0 in default mode is the customize tile and never leads to a download. Any other
     * row is reported at once when its file is stored; otherwise, with a network connection, the
     * row is marked loading and downloaded, and the listener hears of it only after the crop
     * succeeds. Without a connection only a toast is shown, though the adapter has already moved
     * its selection to the tapped row.
     */
    @Override
    public void onWallpaperPicked(int position, String fileName, int mode) {
        if (position == 0 && mode == WallpaperAdapter.MODE_DEFAULT) {
            notifyCustomizeRequested();
        } else {
            if (!AppHelper.isInternalFileReady(getContext(), fileName)) {
                // Check internet connections
                if (!AppHelper.isNetworkConnected(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_warning_no_internet_connection), Toast.LENGTH_SHORT).show();
                    return;
                }
                wallpaperAdapter.setLoadingPosition(position);
                downloadWallpaper(position, fileName);
            } else if (wallpaperListener != null) {
                wallpaperListener.onWallpaperSelected(position, fileName);
            }
        }
    }

    /**
     * Each card toggles between its own set and the default set: tapping the Christmas card in
     * Christmas mode returns to default, and from default or year mode switches to Christmas.
     * Selection and loading marks are cleared first because they are row positions in the old
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imv_blur_background_select) {
            if (blurRequestListener != null) {
                blurRequestListener.onBlurRequested(this);
            }
        } else if (view.getId() == R.id.card_new0_background) {
            wallpaperAdapter.setSelectedPosition(-1);
            wallpaperAdapter.setLoadingPosition(-1);
            if (wallpaperAdapter.getMode() == WallpaperAdapter.MODE_CHRISTMAS)
                wallpaperAdapter.setMode(WallpaperAdapter.MODE_DEFAULT);
            else
                wallpaperAdapter.setMode(WallpaperAdapter.MODE_CHRISTMAS);
        } else if (view.getId() == R.id.card_new1_background) {
            wallpaperAdapter.setSelectedPosition(-1);
            wallpaperAdapter.setLoadingPosition(-1);
            if (wallpaperAdapter.getMode() == WallpaperAdapter.MODE_YEAR)
                wallpaperAdapter.setMode(WallpaperAdapter.MODE_DEFAULT);
            else
                wallpaperAdapter.setMode(WallpaperAdapter.MODE_YEAR);
        }
    }

    public interface ColorSelectionListener { void onColorSelected(int selectedColor); }

    public interface OnWallpaperSelectedListener {
        void onWallpaperSelected(int position, String fileName);
    }

    public interface BlurRequestListener {
        void onBlurRequested(BottomSheetDialog dialog);
    }

    public interface CustomizeRequestListener {
        void onCustomizeRequested(BottomSheetDialog dialog);
    }

    /**
     * initViews must follow setContentView, since every setup step looks up views in the inflated
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_background_note);
        initViews();
    }
}
