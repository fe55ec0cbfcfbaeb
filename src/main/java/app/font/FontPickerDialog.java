/*
 * Bottom-sheet dialog that lists bundled fonts in a three-column grid and fetches missing font
 * files on demand. When the adapter reports a tap, onFontSelected checks for the font's internal
 * file. If the file is there, the font goes straight to the download listener. Otherwise it checks
 * connectivity, marks the row as downloading and starts an asynchronous Retrofit request whose
 * body is written to internal storage, telling the listener on success. Any failure shows a toast
 * and clears the downloading row; onCreate must have built the adapter and API service before any
 * of this runs.
 */
package app.font;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import okhttp3.ResponseBody;
import app.util.AppHelper;

public class FontPickerDialog extends BottomSheetDialog implements FontAdapter.FontSelectListener {
    public interface FontDownloadListener {
        void onFontDownloaded(String fontName, int position);
    }

    /**
     * Format pattern with one %s for the font name; its base comes from a system property, with a
     * default. For "lato" the request goes to that base followed by "/fonts/lato.ttf".
     */
    public static String fontUrlTemplate = System.getProperty("pentanote.download.base", "https://cdn.example") + "/fonts/%s.ttf";
    private ApiService apiService;
    private FontAdapter fontAdapter;
    /**
     * Optional; it gets the chosen font both when its file was already stored and after a download
     * succeeds.
     */
    private FontDownloadListener downloadListener;

    public void setDownloadListener(FontDownloadListener listener) {
        this.downloadListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View bottomSheetView = View.inflate(getContext(), R.layout.bottom_font_dialog, null);
        setContentView(bottomSheetView);
        // Must come after setContentView, because expandBottomSheet takes the sheet container from
        // the content view's parent.
        expandBottomSheet(bottomSheetView);
        setupFontList();
        initApiService();
    }

    private void initApiService() {
        // Retrofit requires a base URL ending in "/". The font request itself passes a complete
        // URL built from fontUrlTemplate.
        // Retrofit answers on the main thread by itself only on Android's own VM; the callbacks touch views.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://example.com/")
                .callbackExecutor(ContextCompat.getMainExecutor(getContext())).build();

        apiService = retrofit.create(ApiService.class);
    }

    private void downloadFont(final String fontName, final int position) {
        // The full URL is built here for each font, so the Retrofit base URL plays no part in
        // where the file comes from.
        Call<ResponseBody> call = apiService.downloadFontFile(String.format(fontUrlTemplate, fontName));
        // The callback executor delivers these callbacks on the main thread, which the Toasts and
        // adapter updates rely on.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    //write file font
                    final boolean downloadSuccessful = AppHelper.downloadToFile(getContext(), response.body(), fontName);
                    if (downloadSuccessful) {
                        // Rebinding this row makes onBindViewHolder find the new file and hide its
                        // download overlay.
                        fontAdapter.notifyItemChanged(position);
                        if (downloadListener != null) {
                            downloadListener.onFontDownloaded(fontName, position);
                        }
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_save_font_failed), Toast.LENGTH_SHORT).show();
                        // Resetting to -1 rebinds the failed row, so its arrow comes back in place
                        // of the spinner.
                        fontAdapter.setDownloadingPosition(-1);
                    }
                } else {
                    // Reached for a non-2xx HTTP status; nothing is written to storage.
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_download_font_failed), Toast.LENGTH_SHORT).show();
                    fontAdapter.setDownloadingPosition(-1);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Retrofit calls this for network errors or exceptions raised while making the
                // request.
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_download_font_failed), Toast.LENGTH_SHORT).show();
                fontAdapter.setDownloadingPosition(-1);
            }
        });
    }

    /**
     * Parallel to fontIcons: setupFontList pairs index i of each array, so a font must be added to
     * both at the same index.
     */
    public static final String[] fontNames = new String[]{
            "roboto", "pacifico", "dancing", "nunito", "quicksand", "montserrat", "caveat", "updock", "playwrite", "cookie",
            "merriweather", "amatic", "indie", "pangolin", "schoolbell", "noto", "grand", "singledaykr", "lobster", "lato",
            "songmyungkr", "eater", "pixelify", "yeonsungkr", "rubik", "shadows", "diphylleiakr", "creepster", "mystery",
            "marker", "exo2", "poppins", "homemade", "gloria", "josefin", "courier", "jetbrains", "comic", "handlee",
            "sniglet", "finger", "taproom", "patrick", "inter", "nanum"
    };
    /**
     * Read with fontNames' indices, so it must be at least as long as fontNames or building the
     * list throws.
     */
    public static final int[] fontIcons = new int[]{
            R.drawable.ic_roboto_font2, R.drawable.ic_pacifico_font2, R.drawable.ic_dancing_font2, R.drawable.ic_nunito_font2, R.drawable.ic_quicksand_font2, R.drawable.ic_montserrat_font2,
            R.drawable.ic_caveat_font2, R.drawable.ic_updock_font2, R.drawable.ic_playwrite_font2, R.drawable.ic_cookie_font2, R.drawable.ic_merri_font2, R.drawable.ic_amatic_font2, R.drawable.ic_indie_font2,
            R.drawable.ic_pangolin_font2, R.drawable.ic_schoolbell_font2, R.drawable.ic_noto_font2, R.drawable.ic_grand_font2, R.drawable.ic_singledaykr_font2, R.drawable.ic_lobster_font2, R.drawable.ic_lato_font2,
            R.drawable.ic_songmyungkr_font2, R.drawable.ic_eater_font2, R.drawable.ic_pixelify_font2, R.drawable.ic_yeonsungkr_font2, R.drawable.ic_wet_font2, R.drawable.ic_shadow_font2,
            R.drawable.ic_diphylleia_font2, R.drawable.ic_creepster_font2, R.drawable.ic_mystery_font2, R.drawable.ic_marker_font2, R.drawable.ic_exo2_font2, R.drawable.ic_poppins_font2, R.drawable.ic_homemade_font2,
            R.drawable.ic_gloria_font2, R.drawable.ic_josefin_font2, R.drawable.ic_courier_font2, R.drawable.ic_jetbrains_font2, R.drawable.ic_comic_font2, R.drawable.ic_handlee_font2,
            R.drawable.ic_sniglet_font2, R.drawable.ic_finger_font2, R.drawable.ic_taproom_font2, R.drawable.ic_patrick_font2, R.drawable.ic_inter_font2, R.drawable.ic_nanum_font2
    };

    private void setupFontList() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_font_dialog);
        recyclerView.setHasFixedSize(false);
        // Three tiles per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        List<FontItem> fonts = new ArrayList<>();
        for (int i = 0; i < fontNames.length; i++) {
            fonts.add(new FontItem(fontIcons[i], fontNames[i]));
        }

        fontAdapter = new FontAdapter(getContext(), fonts);
        // Taps on tiles come back to onFontSelected below.
        fontAdapter.setSelectListener(this);
        recyclerView.setAdapter(fontAdapter);
    }

    @Override
    public void onFontSelected(String name, int position) {
        // A stored font skips the network and is handed to the listener at once.
        if (AppHelper.hasInternalFile(getContext(), name)) {
            if (downloadListener != null) {
                downloadListener.onFontDownloaded(name, position);
            }
        } else {
            // Connectivity is checked before the row is marked, so no spinner appears when
            // offline.
            if (!AppHelper.isNetworkConnected(getContext())) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_warning_no_internet_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            //download internal storage
            fontAdapter.setDownloadingPosition(position);
            downloadFont(name, position);
        }
    }

    private void expandBottomSheet(View view) {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) view.getParent());
        // The peek height is given in dp and converted to pixels for the device's screen density.
        behavior.setPeekHeight(AppHelper.dpToPx(getContext(), 420));
    }

    public FontPickerDialog(Context context) {
        super(context);
    }
}
