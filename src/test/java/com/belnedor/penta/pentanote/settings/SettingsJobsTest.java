package com.belnedor.penta.pentanote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.settings.background.BackgroundSettingActivity;
import com.belnedor.penta.pentanote.settings.fontStyle.FontStyleActivity;
import com.belnedor.penta.pentanote.settings.language.LanguageActivity;
import com.belnedor.penta.pentanote.settings.template.TemplateActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.font.FontPickerDialog;
import app.wallpaper.BackgroundDialog;
import downloadserver.LocalDownloadServer;
import io.realm.Realm;
import model.TemplateRecord;

/** One test for each job of the settings screen, run from it as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private static LocalDownloadServer server;

    @Before
    public void pointDownloadsAtTheLocalServer() throws Exception {
        if (server == null) server = LocalDownloadServer.start(0);
        FontPickerDialog.fontUrlTemplate = server.baseUrl() + "/fonts/%s.ttf";
        BackgroundDialog.WALLPAPER_URL_FORMAT = server.baseUrl() + "/wallpaper-v2/%s";
    }

    @After
    public void resetDefaults() {
        // Screens left open would be recreated by a later night-mode change.
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        controllers.clear();
        Locale.setDefault(Locale.ENGLISH);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void pickingALanguageRestartsTheSettingsInIt() {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        settings = pickLanguage(settings, "Français");
        assertEquals("Paramètres", text(settings, R.id.tv_card_header_title));
        View row = row(list(settings), 0);
        assertEquals("Langue", text(row, R.id.tv_title_row_setting));
        assertEquals("Français", text(row, R.id.tv_sub_title_row_setting));

        settings = pickLanguage(settings, "English");
        assertEquals("Settings", text(settings, R.id.tv_card_header_title));
        assertEquals("English", text(row(list(settings), 0), R.id.tv_sub_title_row_setting));
    }

    @Test
    public void defaultBackgroundTakesAColourAWallpaperAndAGalleryPicture() throws Exception {
        BackgroundSettingActivity screen = open(1, BackgroundSettingActivity.class);
        SharedPreferences prefs = prefs("PREFS_COLORS");
        int[] applyColors = screen.getResources().getIntArray(R.array.arr_color_apply);
        row(screen.findViewById(R.id.recycler_view_color_note_setting), 3).performClick();
        assertEquals(applyColors[3], prefs.getInt("defaultColor", 0));
        SettingsActivity settings = launch(SettingsActivity.class, null);
        CardView swatch = row(list(settings), 1).findViewById(R.id.card_color_row_setting);
        assertEquals(applyColors[3], swatch.getCardBackgroundColor().getDefaultColor());

        RecyclerView wallpapers = screen.findViewById(R.id.recycler_view_wallpaper_note_setting);
        row(wallpapers, 2).performClick();
        File wallpaper = new File(screen.getFilesDir(), "default2.png");
        waitFor(() -> prefs.getInt("defaultPositionWallpaper", 0) == 2);
        assertTrue(wallpaper.exists());
        assertEquals(wallpaper.getAbsolutePath(), prefs.getString("defaultWallpaper", ""));

        row(wallpapers, 0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(screen)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        UCropActivity cropScreen = launch(UCropActivity.class, crop.intent);
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(),
                shadowOf(cropScreen).getResultIntent());
        assertEquals(0, prefs.getInt("defaultPositionWallpaper", -1));
        assertTrue(new File(prefs.getString("defaultWallpaper", "")).exists());
        assertTrue(new File(prefs.getString("defaultIconWallpaper", "")).exists());
    }

    @Test
    public void fontStyleDownloadsAMissingFontAndTheSettingsShowTheLastPicked() {
        FontStyleActivity screen = open(3, FontStyleActivity.class);
        SharedPreferences prefs = prefs("PREFS_STYLE");
        RecyclerView grid = screen.findViewById(R.id.recycler_view_font_setting);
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
        screen.findViewById(R.id.imv_edit_template).performClick();
        addTemplate(screen, "Shopping", "milk, bread");
        addTemplate(screen, "Diary", "Today I");
        assertEquals(List.of(1L, 2L), templateIds());

        RecyclerView choices = openTemplateDialog(screen);
        row(choices, 1).performClick();
        assertEquals("Diary", ((EditText) screen.findViewById(R.id.etTitleTemplate)).getText().toString());
        assertEquals(2, prefs(TemplateActivity.PREFS_NAME).getInt(TemplateActivity.KEY_ID, -1));

        row(openTemplateDialog(screen), 0).findViewById(R.id.imv_delete_row_template).performClick();
        assertEquals(List.of(2L), templateIds());
        assertEquals(1, choices.getAdapter().getItemCount());

        screen.findViewById(R.id.switch_enable_template).performClick();
        assertTrue(prefs(TemplateActivity.PREFS_NAME).getBoolean(TemplateActivity.KEY_STATUS, false));
        assertEquals("Today I", prefs(TemplateActivity.PREFS_NAME).getString(TemplateActivity.KEY_BODY, ""));
    }

    @Test
    public void darkModeIsStoredAndAppliedBothWays() {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        row(list(settings), 5).performClick();
        assertTrue(prefs("PREFS_DARK_MODE").getBoolean("isDarkMode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        settings = launch(SettingsActivity.class, null);
        View row = row(list(settings), 5);
        assertTrue(((androidx.appcompat.widget.SwitchCompat) row.findViewById(R.id.switch_row_setting)).isChecked());
        row.performClick();
        assertFalse(prefs("PREFS_DARK_MODE").getBoolean("isDarkMode", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void securityTurnsOnAndOffOnlyWithTheFingerprint() {
        ((ShadowBiometricManager) Shadow.extract(context().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        SettingsActivity settings = launch(SettingsActivity.class, null);
        row(list(settings), 6).findViewById(R.id.switch_row_setting).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(prefs("PREFS_BIOMETRIC").getBoolean("isEnabledBiometric", false));

        row(list(settings), 6).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        idle();
        assertTrue(prefs("PREFS_BIOMETRIC").getBoolean("isEnabledBiometric", false));
        assertTrue(((androidx.appcompat.widget.SwitchCompat) row(list(settings), 6)
                .findViewById(R.id.switch_row_setting)).isChecked());
    }

    // --- how a user moves through the screens ---

    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    static <T extends Activity> T open(int settingRow, Class<T> screen) {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        row(list(settings), settingRow).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return launch(screen, intent);
    }

    static SettingsActivity pickLanguage(SettingsActivity settings, String name) {
        row(list(settings), 0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        LanguageActivity languages = launch(LanguageActivity.class, started.intent);
        RecyclerView list = languages.findViewById(R.id.languageList);
        String[] names = languages.getResources().getStringArray(R.array.arr_languages);
        row(list, java.util.Arrays.asList(names).indexOf(name)).performClick();
        assertTrue(languages.isFinishing());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isFinishing());
        return launch(SettingsActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    static void addTemplate(TemplateActivity screen, String title, String body) {
        ((EditText) screen.findViewById(R.id.etTitleTemplate)).setText(title);
        ((EditText) screen.findViewById(R.id.etBodyTemplate)).setText(body);
        screen.findViewById(R.id.imv_add_template).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static RecyclerView openTemplateDialog(TemplateActivity screen) {
        screen.findViewById(R.id.card_select_template).performClick();
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_template_dialog);
    }

    static List<Long> templateIds() {
        List<Long> ids = new ArrayList<>();
        for (TemplateRecord t : Realm.getDefaultInstance().where(TemplateRecord.class).sort("id", io.realm.Sort.ASCENDING).findAll()) {
            ids.add(t.getId());
        }
        return ids;
    }

    static Uri picture(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF4CAF50);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static RecyclerView list(SettingsActivity settings) {
        return settings.findViewById(R.id.recycler_view_setting_list);
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads answer on another thread and post their result to the main thread. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
