/*
 * Robolectric tests that each carry out one whole job from the settings list and then check two
 * things: what was written to SharedPreferences, and what a freshly launched screen shows. The
 * SettingsScreens rule and its static helpers do the navigation and point downloads at a local
 * server. open(n, …) taps row n of the settings list; the rows used are 0 language, 1 background,
 * 3 font style, 4 templates, 5 dark mode and 6 security. Downloads finish off the main thread, so
 * their results are polled with waitFor.
 */
package com.belnedor.penta.pentanote.settings;

import static com.belnedor.penta.pentanote.settings.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.main.MainActivity;
import com.belnedor.penta.pentanote.settings.background.BackgroundSettingActivity;
import com.belnedor.penta.pentanote.settings.fontStyle.FontStyleActivity;
import com.belnedor.penta.pentanote.settings.template.TemplateActivity;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** One test for each job of the settings screen, run from it as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule public final SettingsScreens screens = new SettingsScreens();

    @Test
    public void pickingALanguageRestartsTheSettingsInIt() {
        // pickLanguage returns the settings screen that the pick restarts into, so the French
        // headings are read from the new instance, not the old one.
        SettingsActivity settings = pickLanguage(launch(SettingsActivity.class, null), "Français");
        assertEquals("Paramètres", text(settings.findViewById(R.id.cardViewSetting), R.id.tv_card_header_title));
        View row = row(list(settings), 0);
        assertEquals("Langue", text(row, R.id.tv_title_row_setting));
        assertEquals("Français", text(row, R.id.tv_sub_title_row_setting));

        // Switching back also restarts, and row 0's subtitle follows the new language.
        settings = pickLanguage(settings, "English");
        assertEquals("Settings", text(settings.findViewById(R.id.cardViewSetting), R.id.tv_card_header_title));
        assertEquals("English", text(row(list(settings), 0), R.id.tv_sub_title_row_setting));
    }

    @Test
    public void defaultBackgroundTakesAColourAWallpaperAndAGalleryPicture() throws Exception {
        BackgroundSettingActivity screen = open(1, BackgroundSettingActivity.class);
        SharedPreferences prefs = prefs("PREFS_COLORS");
        int[] applyColors = screen.getResources().getIntArray(R.array.arr_color_apply);
        // Colour row 3 stores applyColors[3] as defaultColor, and row 1 of a newly launched
        // settings list shows that same colour in its swatch.
        row(screen.findViewById(R.id.recycler_view_color_note_setting), 3).performClick();
        assertEquals(applyColors[3], prefs.getInt("defaultColor", 0));
        CardView swatch = row(list(launch(SettingsActivity.class, null)), 1).findViewById(R.id.card_color_row_setting);
        assertEquals(applyColors[3], swatch.getCardBackgroundColor().getDefaultColor());

        RecyclerView wallpapers = screen.findViewById(R.id.recycler_view_wallpaper_note_setting);
        // Wallpaper row 2 downloads off the main thread and is saved as default2.png in the files
        // directory; the pref holds that absolute path.
        row(wallpapers, 2).performClick();
        waitFor(() -> prefs.getInt("defaultPositionWallpaper", 0) == 2);
        File wallpaper = new File(screen.getFilesDir(), "default2.png");
        assertTrue(wallpaper.exists());
        assertEquals(wallpaper.getAbsolutePath(), prefs.getString("defaultWallpaper", ""));

        // Row 0 is the gallery entry: it starts ACTION_PICK for a result. The test answers with a
        // generated PNG, which makes the screen start the crop screen; that screen is run and its
        // own result is handed back.
        row(wallpapers, 0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(screen)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        UCropActivity cropScreen = launch(UCropActivity.class, crop.intent);
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(),
                shadowOf(cropScreen).getResultIntent());
        // After the crop, position 0 is stored, and both the wallpaper file and its icon file
        // exist on disk.
        assertEquals(0, prefs.getInt("defaultPositionWallpaper", -1));
        assertTrue(new File(prefs.getString("defaultWallpaper", "")).exists());
        assertTrue(new File(prefs.getString("defaultIconWallpaper", "")).exists());
    }

    @Test
    public void fontStyleDownloadsAMissingFontAndTheSettingsShowTheLastPicked() throws Exception {
        FontStyleActivity screen = open(3, FontStyleActivity.class);
        SharedPreferences prefs = prefs("PREFS_STYLE");
        RecyclerView grid = screen.findViewById(R.id.recycler_view_font_setting);
        // Font row 1 is not on the device yet, so a click downloads "pacifico" into the files
        // directory before storing its code. A later click on row 3 replaces the code and stores
        // position 3.
        row(grid, 1).performClick();
        waitFor(() -> "pacifico".equals(prefs.getString("defaultStyleCode", null)));
        assertTrue(new File(screen.getFilesDir(), "pacifico").exists());
        row(grid, 3).performClick();
        waitFor(() -> "nunito".equals(prefs.getString("defaultStyleCode", null)));
        assertEquals(3, prefs.getInt("defaultStylePosition", -1));

        SettingsActivity settings = launch(SettingsActivity.class, null);
        assertEquals("Nunito", text(row(list(settings), 3), R.id.tv_sub_title_row_setting));
    }

    @Test
    public void templatesAreAddedChosenAndDeleted() {
        TemplateActivity screen = open(4, TemplateActivity.class);
        // The edit button must be tapped before templates can be added; the two saved records get
        // ids 1 and 2.
        screen.findViewById(R.id.imv_edit_template).performClick();
        addTemplate(screen, "Shopping", "milk, bread");
        addTemplate(screen, "Diary", "Today I");
        assertEquals(List.of(1L, 2L), templateIds());

        RecyclerView choices = openTemplateDialog(screen);
        // Choosing dialog row 1 loads "Diary" into the editor fields and stores its id, 2, under
        // KEY_ID.
        row(choices, 1).performClick();
        assertEquals("Diary", ((EditText) screen.findViewById(R.id.etTitleTemplate)).getText().toString());
        SharedPreferences prefs = prefs(TemplateActivity.PREFS_NAME);
        assertEquals(2, prefs.getInt(TemplateActivity.KEY_ID, -1));

        choices = openTemplateDialog(screen);
        // Deleting row 0 (id 1) removes the record and shrinks the open dialog's list to one
        // entry.
        row(choices, 0).findViewById(R.id.imv_delete_row_template).performClick();
        assertEquals(List.of(2L), templateIds());
        assertEquals(1, choices.getAdapter().getItemCount());

        // With the template switched on, a new editor opens already filled with the chosen
        // template's title and body.
        screen.findViewById(R.id.switch_enable_template).performClick();
        assertTrue(prefs.getBoolean(TemplateActivity.KEY_STATUS, false));
        View newNote = launch(EditorActivity.class, null).getWindow().getDecorView();
        assertEquals("Diary", text(newNote, R.id.etTitle));
        assertEquals("Today I", text(newNote, R.id.etBody));
    }

    @Test
    public void darkModeIsStoredAndAppliedBothWays() {
        // Row 5 toggles dark mode. The first tap stores true, sets MODE_NIGHT_YES, and darkens the
        // main screen; a second tap on a relaunched list, whose switch shows checked, reverses all
        // three.
        row(list(launch(SettingsActivity.class, null)), 5).performClick();
        assertTrue(prefs("PREFS_DARK_MODE").getBoolean("isDarkMode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertMainScreenDark(true);

        View row = row(list(launch(SettingsActivity.class, null)), 5);
        assertTrue(((Checkable) row.findViewById(R.id.switch_row_setting)).isChecked());
        row.performClick();
        assertFalse(prefs("PREFS_DARK_MODE").getBoolean("isDarkMode", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertMainScreenDark(false);
    }

    /**
     * Treats a colour as dark when its luminance is below 0.5. It checks the first child of the
     * drawer layout, whose background must be a ColorDrawable, and the bottom app bar's tint.
     */
    private static void assertMainScreenDark(boolean dark) {
        MainActivity main = launch(MainActivity.class, null);
        View page = ((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildAt(0);
        assertEquals(dark, Color.luminance(((ColorDrawable) page.getBackground()).getColor()) < 0.5f);
        BottomAppBar bar = main.findViewById(R.id.bottomAppBar);
        assertEquals(dark, Color.luminance(bar.getBackgroundTint().getDefaultColor()) < 0.5f);
    }

    @Test
    public void securityTurnsOnOnlyWithTheFingerprint() {
        ((ShadowBiometricManager) Shadow.extract(context().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        SettingsActivity settings = launch(SettingsActivity.class, null);
        row(list(settings), 6).findViewById(R.id.switch_row_setting).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(prefs("PREFS_BIOMETRIC").getBoolean("isEnabledBiometric", false));

        // A cancelled prompt changes nothing.
        row(list(settings), 6).performClick();
        idle();
        // Cancelling the prompt that the second tap opens must leave the stored flag true and the
        // switch still checked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        idle();
        assertTrue(prefs("PREFS_BIOMETRIC").getBoolean("isEnabledBiometric", false));
        assertTrue(((Checkable) row(list(settings), 6).findViewById(R.id.switch_row_setting)).isChecked());
    }

    /**
     * Writes a 60×120 solid-colour PNG to the cache directory and returns its file Uri, used as
     * the gallery's answer to ACTION_PICK.
     */
    private static Uri picture(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF4CAF50);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
