/*
 * Drives the font-size and about screens through Robolectric and checks what each one writes or
 * launches. The font test moves the slider, then reads back the "PREFS_FONT" preference, the label
 * and the body text size. It then builds a second FontSizeActivity to see the stored step come
 * back. The about test clicks two links and inspects the intents that the shadow activity
 * recorded, then opens ThirdPartyActivity on its own. Both screens are built through the shared
 * OpenScreens rule.
 */
package com.belnedor.penta.pentanote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.TextView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.settings.about.AboutActivity;
import com.belnedor.penta.pentanote.settings.about.ThirdPartyActivity;
import com.belnedor.penta.pentanote.settings.fontSize.FontSizeActivity;
import com.google.android.material.slider.Slider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartSettingsScreensTest {
    @Rule public final OpenScreens screens = new OpenScreens();

    @Test
    public void movingTheFontSliderStoresTheStepTheNoteListSizesAreReadBy() {
        // setup() takes the activity through create, start and resume, so the label already shows
        // the starting step ("Medium") before the slider moves.
        FontSizeActivity activity = screens.build(FontSizeActivity.class).setup().get();
        TextView selected = activity.findViewById(R.id.tv_selected_font_size_setting);
        assertEquals("Medium", selected.getText().toString());

        ((Slider) activity.findViewById(R.id.slider_change_font_size_setting)).setValue(4f);

        // 2 is only the fallback for a missing key, so reading 4 proves the slider wrote the
        // value.
        int step = activity.getSharedPreferences("PREFS_FONT", Context.MODE_PRIVATE).getInt("defaultFont", 2);
        assertEquals(4, step);
        assertEquals("Huge", selected.getText().toString());
        TextView body = activity.findViewById(R.id.tv_body_font_setting);
        // noteTextFontSizes is indexed from zero while slider steps start at 1, so step 4 reads
        // element 3. applyDimension turns that sp value into pixels, the unit getTextSize returns.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                FontSizeActivity.noteTextFontSizes[step - 1], activity.getResources().getDisplayMetrics());
        assertEquals(expected, body.getTextSize(), 0.01f);
        // Reopening shows the stored step.
        FontSizeActivity again = screens.build(FontSizeActivity.class).setup().get();
        // The new instance shares no view state with the first one, so a slider value of 4 can
        // only come from the stored preference.
        assertEquals(4f, ((Slider) again.findViewById(R.id.slider_change_font_size_setting)).getValue(), 0f);
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTermsAndTheBlog() {
        AboutActivity activity = screens.build(AboutActivity.class).setup().get();
        assertEquals("Version 6.5.3-1", ((TextView) activity.findViewById(R.id.tvVersionName)).getText().toString());

        activity.findViewById(R.id.tv_privacy_about).performClick();
        assertEquals(ThirdPartyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_blog_about).performClick();
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(activity.getString(R.string.url_blog), blog.getDataString());

        ThirdPartyActivity terms = screens.build(ThirdPartyActivity.class).setup().get();
        assertEquals(terms.getString(R.string.third_party_title), terms.getSupportActionBar().getTitle().toString());
        // Up navigation is called directly, and the assertion requires it to finish the screen.
        terms.onSupportNavigateUp();
        assertTrue(terms.isFinishing());
    }
}
