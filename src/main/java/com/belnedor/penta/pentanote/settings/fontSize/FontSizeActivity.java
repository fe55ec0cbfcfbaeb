/*
 * Lets the user pick one of four font-size steps with a slider, and previews the choice on a
 * sample editor line and a sample note card. The step (1 to 4) is stored as "defaultFont" in the
 * PREFS_FONT preferences. initViews reads it back through loadCurrentFontSize, and only after that
 * registers the activity as the slider listener, so opening the screen saves and logs nothing.
 * Each later slider change goes from onValueChange to onSliderChanged, which resizes the previews,
 * updates the label, saves the step and sends an analytics event. Step n reads entry n-1 of the
 * two public size arrays.
 */
package com.belnedor.penta.pentanote.settings.fontSize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.slider.Slider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class FontSizeActivity extends AppCompatActivity implements Slider.OnChangeListener {

    private Slider fontSlider;

    private TextView selectedSizeText;
    private TextView noteEditorText;

    // textview show note
    private TextView titleNoteText, bodyText;
    private TextView dateNoteText, label1Text, label2Text, label3Text;

    private SharedPreferences prefs;
    private String[] fontNames;

    /**
     * Editor preview sizes for steps 1 to 4, where step n uses entry n-1; the four entries match
     * maxFontIndex.
     */
    public static int[] editorFontSizes = {16, 20, 24, 34};
    /**
     * Note preview sizes for steps 1 to 4; setNoteTextSize also compares its argument with these
     * entries to decide how much smaller the date and labels are drawn.
     */
    public static int[] noteTextFontSizes = {12, 15, 18, 21};

    /**
     * Slider bounds and step: a step of 1 keeps every slider value whole, which onSliderChanged
     * relies on when it casts the float to int.
     */
    private int minFontIndex = 1;
    private int maxFontIndex = 4;
    private int stepSize = 1;

    private FirebaseAnalytics analytics;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState );
        setContentView( R.layout.activity_font_size );

        initAnalytics();
        setupToolbar();
        initViews();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by LocaleContextWrapper's result before onCreate, so every
        // resource lookup in this activity goes through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    private void initViews()
    {
        prefs = getSharedPreferences( "PREFS_FONT" , MODE_PRIVATE );

        // Display names for the four steps; setSelectedSizeLabel reads indexes 0 to 3, so the
        // array needs at least four entries.
        fontNames = getResources().getStringArray( R.array.arr_default_font );

        selectedSizeText = findViewById( R.id.tv_selected_font_size_setting);
        noteEditorText = findViewById( R.id.tv_note_editor_font_setting );

        //*********Khởi tạo TextView hiển thị note text*************
        titleNoteText = findViewById( R.id.tv_title_note_font_setting );
        bodyText = findViewById( R.id.tv_body_font_setting );

        dateNoteText = findViewById( R.id.tv_date_note_font_setting );
        label1Text = findViewById( R.id.tv_lable1_note_font_setting );
        label2Text = findViewById( R.id.tv_lable2_note_font_setting );
        label3Text = findViewById( R.id.tv_lable3_note_font_setting );

        CardView darkModeFontSettingCard = findViewById(R.id.card_dark_mode_font_setting);

        fontSlider = findViewById( R.id.slider_change_font_size_setting );

        // Runs before the listener is attached below, so the setValue inside it does not reach
        // onSliderChanged and nothing is rewritten or logged while restoring.
        loadCurrentFontSize();

        // The card is shown only while AppHelper reports dark mode; otherwise it is GONE and takes
        // no space.
        if(AppHelper.isDarkModeEnabled(this))
            darkModeFontSettingCard.setVisibility(View.VISIBLE);
        else
            darkModeFontSettingCard.setVisibility(View.GONE);


        AppHelper.setBarColors(this, true);
        // Lắng nghe sự kiện thay đổi slider
        fontSlider.addOnChangeListener(this);
    }

    /** load current value font size*/
    private void loadCurrentFontSize() {
        try {
            fontSlider.setValueFrom(minFontIndex);
            fontSlider.setValueTo(maxFontIndex);
            fontSlider.setStepSize(stepSize);

            // Falls back to step 2 when nothing has been saved yet.
            int saveFontSize = prefs.getInt("defaultFont", 2);

            // A stored value outside 1..4, such as 0 or 5, is reset to 2 so that setValue stays
            // within the slider range.
            if (saveFontSize < minFontIndex || saveFontSize > maxFontIndex) {
                saveFontSize = 2;
            }
            fontSlider.setValue(saveFontSize);
            setSelectedSizeLabel(saveFontSize);
            applyFontSize(saveFontSize);

        } catch (IllegalStateException e) {
            // An IllegalStateException raised while configuring the slider is only logged, and the
            // screen stays open with whatever the views showed at that point.
            Log.d("FontSizeSetting", "loadCurrentValueFontSize: " + e.getMessage());
        }
    }

    /**
     * Maps step 1..4 to fontNames[0..3]; any other value leaves the label text as it was.
     */
    private void setSelectedSizeLabel(int index) {
        if (index == 1) selectedSizeText.setText(fontNames[0]);
        else if (index == 2) selectedSizeText.setText(fontNames[1]);
        else if (index == 3) selectedSizeText.setText(fontNames[2]);
        else if (index == 4) selectedSizeText.setText(fontNames[3]);
    }

    private void applyFontSize(int index) {
        if (index == 1) {
            setEditorTextSize(editorFontSizes[0]);
            setNoteTextSize(noteTextFontSizes[0]);
        } else if (index == 2) {
            setEditorTextSize(editorFontSizes[1]);
            setNoteTextSize(noteTextFontSizes[1]);
        } else if (index == 3) {
            setEditorTextSize(editorFontSizes[2]);
            setNoteTextSize(noteTextFontSizes[2]);
        } else if (index == 4) {
            setEditorTextSize(editorFontSizes[3]);
            setNoteTextSize(noteTextFontSizes[3]);
        }
    }

    private void initAnalytics()
    {
        analytics = FirebaseAnalytics.getInstance( this );
        logEvent("view_font_size_activity", "ViewFontSizeActivity" );
    }

    /**
     * Hàm tạo Bundle bắt sự kiện
     *
     * @param btnId String
     * @param eventName String */
    private void logEvent(String btnId, String eventName)
    {
        // Each event carries the given id under "btn_id" and uses eventName as the Firebase event
        // name.
        Bundle bundle = new Bundle();
        bundle.putString( "btn_id", btnId );
        analytics.logEvent( eventName, bundle );
    }

    private void saveDefaultFont(int position)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt( "defaultFont" , position );
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a slider move does not block the UI thread.
        editor.apply();
    }

    private void setEditorTextSize(int textSize)
    {
        // setTextSize with a bare number is interpreted in sp.
        noteEditorText.setTextSize( textSize );
    }

    /** set cỡ chữ các text view note*/
    private void setNoteTextSize(int textSize)
    {
        // Body
        bodyText.setTextSize(textSize);

        // Title and body share the full note size; the date and labels below get a smaller one.
        titleNoteText.setTextSize(textSize);

        // The reduction grows with the step: 12 becomes 11, 15 becomes 13, 18 becomes 14 and 21
        // becomes 15. A size not found in noteTextFontSizes is used unchanged.
        if(textSize == noteTextFontSizes[0])
            textSize -= 1;
        else if (textSize == noteTextFontSizes[1])
            textSize -= 2;
        else if (textSize == noteTextFontSizes[2])
            textSize -= 4;
        else if (textSize == noteTextFontSizes[3])
            textSize -= 6;

        // Date
        dateNoteText.setTextSize(textSize);

        // label
        label1Text.setTextSize(textSize);
        label2Text.setTextSize(textSize);
        label3Text.setTextSize(textSize);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle( getResources().getString( R.string.dialog_default_font_title ) );

        setSupportActionBar( toolbar );

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_navigate_back_light );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes the activity; every other item is also reported as handled, because the
        // method returns true.
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

    /** Xử lý 4 cỡ chữ: step 1, 2, 3, 4*/
    public void onSliderChanged(Slider slider, float value, boolean fromUser)
    {
        // The slider range is 1 to 4 with step 1, so the value is 1.0 to 4.0 and the cast yields 1
        // to 4.
        int currentStep = (int) value;
        String eventId;
        String eventName;

        // Each step sets its preview sizes, label and saved value, then logs a step-specific
        // event. For example, step 4 saves 4 and logs SetFontHuge with id set_font_huge.
        switch (currentStep) {
            case 1:
                eventId = "set_font_small";
                eventName = "SetFontSmall";
                setEditorTextSize(editorFontSizes[0]);
                setNoteTextSize(noteTextFontSizes[0]);
                setSelectedSizeLabel(1);
                saveDefaultFont(1);
                break;
            case 2:
                eventId = "set_font_medium";
                eventName = "SetFontMedium";
                setEditorTextSize(editorFontSizes[1]);
                setNoteTextSize(noteTextFontSizes[1]);
                setSelectedSizeLabel(2);
                saveDefaultFont(2);
                break;

            case 3:
                eventId = "set_font_large";
                eventName = "SetFontLarge";
                setEditorTextSize(editorFontSizes[2]);
                setNoteTextSize(noteTextFontSizes[2]);
                setSelectedSizeLabel(3);
                saveDefaultFont(3);
                break;

            case 4:
                eventId = "set_font_huge";
                eventName = "SetFontHuge";
                setEditorTextSize(editorFontSizes[3]);
                setNoteTextSize(noteTextFontSizes[3]);
                setSelectedSizeLabel(4);
                saveDefaultFont(4);
                break;

            // An unexpected value returns before logEvent, so nothing is changed, saved or logged.
            default:
                return;
        }
        logEvent(eventId, eventName);
    }

    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        // fromUser is not checked, so every value change after the listener is attached is saved
        // and logged, whether the user or code made it.
        onSliderChanged(slider, value, fromUser);
    }
}
