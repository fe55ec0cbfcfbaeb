/*
 * Robolectric tests for the rules and failure paths of the settings screens. They cover a pick
 * that changes nothing, font and wallpaper downloads that fail or cannot start, a colour and a
 * wallpaper replacing each other, a stored colour shown again on reopening, a missing fingerprint
 * sensor, and template checks, reset, deletion, speech input and the template dialog used outside
 * its own screen. Screens are reached through the SettingsScreens helpers, with downloads pointed
 * at the local server the rule starts.
 */
package com.belnedor.penta.pentanote.settings;

import static com.belnedor.penta.pentanote.settings.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.settings.background.BackgroundSettingActivity;
import com.belnedor.penta.pentanote.settings.fontStyle.FontStyleActivity;
import com.belnedor.penta.pentanote.settings.template.TemplateActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.font.FontPickerDialog;
import app.wallpaper.BackgroundDialog;
import io.realm.Realm;
import template.TemplateDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    @Rule public final SettingsScreens screens = new SettingsScreens();

    @Test
    public void pickingTheCurrentLanguageChangesNothing() {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        // When no restart intent is started, pickLanguage hands back the same instance. That
        // instance must not be finishing, and nothing may be written under isChangedLanguage.
        assertSame(settings, pickLanguage(settings, "English"));
        assertFalse(settings.isFinishing());
        assertFalse(prefs("PREFS_LANGUAGE").contains("isChangedLanguage"));
    }

    @Test
    public void aFontTheServerDoesNotHaveIsNotStoredAndItsRowStopsLoading() throws Exception {
        // This property makes the font download ask the local server for a path it does not serve.
        // It is cleared in finally so later tests download normally.
        System.setProperty("pentanote.download.font", "/nonexistent.ttf");
        try {
            FontStyleActivity screen = open(3, FontStyleActivity.class);
            RecyclerView grid = screen.findViewById(R.id.recycler_view_font_setting);
            row(grid, 2).performClick();
            waitFor(() -> screen.getString(R.string.toast_download_font_failed).equals(ShadowToast.getTextOfLatestToast()));
            // On failure the row's spinner is hidden, no file named fontNames[2] is left in the
            // files directory, and no style code is stored.
            assertEquals(View.GONE, row(grid, 2).findViewById(R.id.progress_bar_download_font).getVisibility());
            assertFalse(new File(screen.getFilesDir(), FontPickerDialog.fontNames[2]).exists());
            assertNull(prefs("PREFS_STYLE").getString("defaultStyleCode", null));
        } finally {
            System.clearProperty("pentanote.download.font");
        }
    }

    @Test
    public void offlineAMissingFontOnlyWarns() {
        FontStyleActivity screen = open(3, FontStyleActivity.class);
        // A null active network counts as offline. The toast is checked right after the click,
        // with no waitFor, so the warning is shown at once and no download starts.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(screen.findViewById(R.id.recycler_view_font_setting), 4).performClick();
        assertEquals(screen.getString(R.string.toast_warning_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(prefs("PREFS_STYLE").getString("defaultStyleCode", null));
    }

    @Test
    public void anUnreachableWallpaperHostLeavesTheBackgroundAsItWas() throws Exception {
        // Port 1 on the loopback address refuses connections, so the download fails. The rule's
        // before() sets this URL format again for the next test.
        BackgroundDialog.WALLPAPER_URL_FORMAT = "http://127.0.0.1:1/%s";
        BackgroundSettingActivity screen = open(1, BackgroundSettingActivity.class);
        RecyclerView wallpapers = screen.findViewById(R.id.recycler_view_wallpaper_note_setting);
        row(wallpapers, 5).performClick();
        waitFor(() -> screen.getString(R.string.toast_failed_download_wallpaper).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(wallpapers, 5).findViewById(R.id.progress_bar_download_wallpaper).getVisibility());
        assertFalse(prefs("PREFS_COLORS").contains("defaultWallpaper"));
    }

    @Test
    public void aColourReplacesTheWallpaperAndDarkModeResetsBoth() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        int[] applyColors = settings.getResources().getIntArray(R.array.arr_color_apply);
        CardView swatch = row(list(settings), 1).findViewById(R.id.card_color_row_setting);
        // Before any pick, settings row 1's swatch shows applyColors[1].
        assertEquals(applyColors[1], swatch.getCardBackgroundColor().getDefaultColor());
        BackgroundSettingActivity screen = open(1, BackgroundSettingActivity.class);
        RecyclerView wallpapers = screen.findViewById(R.id.recycler_view_wallpaper_note_setting);
        row(wallpapers, 4).performClick();
        waitFor(() -> prefs("PREFS_COLORS").getInt("defaultPositionWallpaper", 0) == 4);
        // Picking colour 2 after wallpaper 4 clears defaultWallpaper to "", sets the wallpaper
        // position back to 0, and hides the selected mark on wallpaper row 4.
        row(screen.findViewById(R.id.recycler_view_color_note_setting), 2).performClick();
        assertEquals("", prefs("PREFS_COLORS").getString("defaultWallpaper", null));
        assertEquals(0, prefs("PREFS_COLORS").getInt("defaultPositionWallpaper", -1));
        assertEquals(View.GONE, row(wallpapers, 4).findViewById(R.id.imv_row_selected_wallpaper_view_note).getVisibility());

        row(wallpapers, 4).performClick();
        waitFor(() -> prefs("PREFS_COLORS").getInt("defaultPositionWallpaper", 0) == 4);
        // Turning dark mode on with a wallpaper set resets defaultColor to applyColors[1] and
        // clears the wallpaper the same way a colour pick does.
        row(list(launch(SettingsActivity.class, null)), 5).performClick();
        assertEquals(applyColors[1], prefs("PREFS_COLORS").getInt("defaultColor", 0));
        assertEquals("", prefs("PREFS_COLORS").getString("defaultWallpaper", null));
        assertEquals(0, prefs("PREFS_COLORS").getInt("defaultPositionWallpaper", -1));
    }

    @Test
    public void aSavedColourIsShownAgainWhenTheScreenReopens() {
        row(open(1, BackgroundSettingActivity.class).findViewById(R.id.recycler_view_color_note_setting), 2).performClick();
        BackgroundSettingActivity screen = open(1, BackgroundSettingActivity.class);
        int[] backgrounds = screen.getResources().getIntArray(R.array.arr_background);
        // On reopening, the editor preview has no background of its own, and its title area takes
        // arr_background at the same index (2) as the picked colour row.
        assertNull(screen.findViewById(R.id.linear_layout_editor_note_setting).getBackground());
        assertEquals(backgrounds[2], ((ColorDrawable) screen.findViewById(R.id.rtitle_editor_background_setting).getBackground()).getColor());
    }

    @Test
    public void withoutAFingerprintSensorSecurityOnlyWarns() {
        ((ShadowBiometricManager) Shadow.extract(context().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(false);
        SettingsActivity settings = launch(SettingsActivity.class, null);
        row(list(settings), 6).findViewById(R.id.switch_row_setting).performClick();
        idle();
        assertEquals(settings.getString(R.string.warning_biometric_no_sensor_available), ShadowToast.getTextOfLatestToast());
        assertFalse(((Checkable) row(list(settings), 6).findViewById(R.id.switch_row_setting)).isChecked());
        assertFalse(prefs("PREFS_BIOMETRIC").getBoolean("isEnabledBiometric", false));
    }

    @Test
    public void aTemplateNeedsText() {
        TemplateActivity screen = open(4, TemplateActivity.class);
        // With an empty body the enable switch refuses to turn on, and adding an empty template
        // only shows a toast and creates no record.
        screen.findViewById(R.id.switch_enable_template).performClick();
        assertFalse(((Checkable) screen.findViewById(R.id.switch_enable_template)).isChecked());
        assertFalse(prefs(TemplateActivity.PREFS_NAME).getBoolean(TemplateActivity.KEY_STATUS, false));
        screen.findViewById(R.id.imv_add_template).performClick();
        assertEquals(screen.getString(R.string.toast_content_template_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(templateIds().isEmpty());
    }

    @Test
    public void afterAResetTheSwitchTurnsTheTemplateOnAgain() {
        TemplateActivity screen = open(4, TemplateActivity.class);
        EditText body = screen.findViewById(R.id.etBodyTemplate);
        body.setText("Today I");
        screen.findViewById(R.id.switch_enable_template).performClick();
        // Confirming the reset with the dialog's positive button clears the template. After the
        // body is typed again, the switch must still be able to turn on.
        screen.findViewById(R.id.imv_reset_template).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        body.setText("Today I");
        screen.findViewById(R.id.switch_enable_template).performClick();
        assertTrue(((Checkable) screen.findViewById(R.id.switch_enable_template)).isChecked());
        assertTrue(prefs(TemplateActivity.PREFS_NAME).getBoolean(TemplateActivity.KEY_STATUS, false));
    }

    @Test
    public void aDeletedSelectedTemplateStaysDeletedAfterASave() {
        TemplateActivity screen = open(4, TemplateActivity.class);
        screen.findViewById(R.id.imv_edit_template).performClick();
        addTemplate(screen, "Diary", "Today I");
        // Selecting the only template and then deleting it from the dialog must leave KEY_ID at -1
        // after the next save, while the body text already in the editor, "Today I", is kept.
        row(openTemplateDialog(screen), 0).performClick();
        row(openTemplateDialog(screen), 0).findViewById(R.id.imv_delete_row_template).performClick();
        screen.findViewById(R.id.imv_edit_template).performClick();
        assertTrue(templateIds().isEmpty());
        assertEquals(-1, prefs(TemplateActivity.PREFS_NAME).getInt(TemplateActivity.KEY_ID, 0));
        assertEquals("Today I", prefs(TemplateActivity.PREFS_NAME).getString(TemplateActivity.KEY_BODY, ""));
    }

    @Test
    public void speechIsAddedToTheTemplateBody() {
        TemplateActivity screen = open(4, TemplateActivity.class);
        screen.findViewById(R.id.imv_edit_template).performClick();
        EditText body = screen.findViewById(R.id.etBodyTemplate);
        // The trailing spaces are trimmed and the recognised words go on a new line: "Buy milk  "
        // plus "eggs" gives "Buy milk\neggs".
        body.setText("Buy milk  ");
        // With RECORD_AUDIO already granted, the mic tap starts the speech recognizer directly;
        // its language extra follows the English default locale.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.imv_record_edit_template).performClick();
        idle();
        ShadowActivity.IntentForResult speech = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertTrue(speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE).startsWith("en"));
        ArrayList<String> heard = new ArrayList<>(List.of("eggs"));
        shadowOf(screen).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Buy milk\neggs", body.getText().toString());
    }

    @Test
    public void fromTheEditorTheTemplateListHandsOverTheBodyAndDeletesNothing() {
        TemplateActivity screen = open(4, TemplateActivity.class);
        screen.findViewById(R.id.imv_edit_template).performClick();
        addTemplate(screen, "Diary", "Today I");
        List<String> picked = new ArrayList<>();
        // A TemplateDialog built directly with a listener stands for its use from the editor:
        // delete icons are hidden, and a tap hands the body to the listener and dismisses the
        // dialog.
        TemplateDialog dialog = new TemplateDialog(screen, Realm.getDefaultInstance());
        dialog.setTemplateListener(picked::add);
        dialog.show();
        idle();
        View row = row(dialog.findViewById(R.id.recycler_view_template_dialog), 0);
        assertEquals(View.GONE, row.findViewById(R.id.imv_delete_row_template).getVisibility());
        row.performClick();
        assertEquals(List.of("Today I"), picked);
        assertFalse(dialog.isShowing());
    }
}
