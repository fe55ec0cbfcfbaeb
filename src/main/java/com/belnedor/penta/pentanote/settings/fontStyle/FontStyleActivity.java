/*
 * Shows the available fonts in a three-column grid and previews the chosen one on a sample editor
 * line. A font counts as present when AppHelper.hasInternalFile finds it. Picking a present font
 * applies and saves it at once. Picking a missing one starts a Retrofit download when online, and
 * the font is saved only after AppHelper.downloadToFile succeeds. The chosen code and grid
 * position are kept in PREFS_STYLE and restored in onCreate, which builds the list first because
 * restoreDefaultFont needs prefs, the preview view and the adapter.
 */
package com.belnedor.penta.pentanote.settings.fontStyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.api.ApiService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.font.FontAdapter;
import app.font.FontItem;
import app.font.FontPickerDialog;
import app.util.AppHelper;
import app.util.LocaleContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import okhttp3.ResponseBody;

public class FontStyleActivity extends AppCompatActivity implements FontAdapter.FontSelectListener
{
    private RecyclerView recyclerView;
    private FontAdapter fontAdapter;
    private TextView previewText;
    private SharedPreferences prefs;

    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_style);

        setupToolbar();
        // initFontList sets prefs, previewText and fontAdapter, all of which restoreDefaultFont
        // below dereferences.
        initFontList();
        createApiService();
        restoreDefaultFont();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    private void createApiService()
    {
        // Retrofit answers on the main thread by itself only on Android's own VM; the callbacks touch views.
        Retrofit api = new Retrofit.Builder()
                .baseUrl( "https://example.com/" )
                .callbackExecutor( ContextCompat.getMainExecutor(this) )
                .build();

        apiService = api.create( ApiService.class );
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString( R.string.tv_title_font_style_setting) );
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    private void initFontList()
    {
        prefs = getSharedPreferences("PREFS_STYLE", MODE_PRIVATE);
        previewText = findViewById(R.id.tv_note_editor_font_style_setting);
        recyclerView = findViewById(R.id.recycler_view_font_setting);

        recyclerView.setHasFixedSize(false);
        // Three fonts per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        List<FontItem> items = new ArrayList<>();
        // One item per entry of FontPickerDialog.fontNames, paired by index with fontIcons, so
        // fontIcons needs at least as many entries.
        for (int i=0; i< FontPickerDialog.fontNames.length; i++)
        {
            items.add( new FontItem(FontPickerDialog.fontIcons[i], FontPickerDialog.fontNames[i]) );
        }
        fontAdapter = new FontAdapter(this, items);
        fontAdapter.setSelectListener(this);
        recyclerView.setAdapter(fontAdapter);
    }

    private void scrollToPosition(int position)
    {
        recyclerView.scrollToPosition( position );
    }

    @Override
    public void onFontSelected(String fontCode, int position)
    {
        // There are three outcomes: a present file is applied and saved; a missing one, with a
        // network connection, is marked as downloading and fetched; without a connection only a
        // toast is shown and nothing is saved.
        boolean isDownloaded = AppHelper.hasInternalFile(this, fontCode);
        if (!isDownloaded)
        {
            if (AppHelper.isNetworkConnected(this))
            {
                fontAdapter.setDownloadingPosition(position);
                downloadFont(fontCode, position);
            }
            else
                Toast.makeText( this, getResources().getString(R.string.toast_warning_no_internet_connection), Toast.LENGTH_SHORT ).show();
        }
        else
        {
            // xem trước font chữ
            saveSelection(fontCode, position);
        }
    }

    private void restoreDefaultFont()
    {
        // Both values must be stored. A missing code or the -1 default position means there is no
        // earlier choice, and the preview keeps the layout's typeface.
        String fontCode = prefs.getString("defaultStyleCode", null);
        int position = prefs.getInt( "defaultStylePosition", -1 );
        if (fontCode != null && position >= 0)
        {
            applyTypeface(fontCode);
            fontAdapter.setSelectedPosition(position);

            // The scroll is posted to the RecyclerView with a 100 ms delay instead of running
            // directly inside onCreate.
            recyclerView.postDelayed(() ->
            {
                scrollToPosition( position );
            }, 100);
        }
    }

    private void saveSelection(String code, int position)
    {
        // The preview changes first; then code and position are written together in one edit, so
        // they stay paired.
        applyTypeface(code);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("defaultStyleCode", code);
        editor.putInt( "defaultStylePosition", position );
        editor.apply();
    }

    /** thiết lập typeface xem trước chữ hiển thị trên note editor*/
    private void applyTypeface(String fontCode)
    {
        Context context = getApplicationContext();
        File file = new File(context.getFilesDir(), fontCode);
        // When no file exists under the font code in the internal files directory, the preview
        // typeface stays unchanged and no message is shown.
        if (file.exists())
        {
            Typeface typeface = Typeface.createFromFile(file);
            previewText.setTypeface(typeface);
        }
    }

    private void downloadFont(String fontCode, int position)
    {
        // The font code is substituted into FontPickerDialog.fontUrlTemplate to form the full URL
        // passed to downloadFontFile.
        String url = String.format(FontPickerDialog.fontUrlTemplate, fontCode);
        apiService.downloadFontFile(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if (response.isSuccessful())
                {
                    ResponseBody fontFileBody = response.body();
                    boolean success = AppHelper.downloadToFile(getApplicationContext(), fontFileBody, fontCode );
                    if (success)
                    {
                        // The item is redrawn, then the font is applied and saved exactly as if it
                        // had been present when tapped.
                        fontAdapter.notifyItemChanged(position);
                        saveSelection(fontCode, position);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.toast_save_font_failed),
                                Toast.LENGTH_SHORT).show();
                        // Passes -1 to setDownloadingPosition after the toast; each failure path
                        // below does the same.
                        fontAdapter.setDownloadingPosition(-1);
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_download_font_failed), Toast.LENGTH_SHORT).show();
                    fontAdapter.setDownloadingPosition(-1);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_download_font_failed), Toast.LENGTH_SHORT).show();
                fontAdapter.setDownloadingPosition(-1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home finishes the activity; any other item is still reported as handled.
                finish();
                return true;
        }
        return true;
    }
}
