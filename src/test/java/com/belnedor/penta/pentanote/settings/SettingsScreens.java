/*
 * A JUnit rule plus static helpers shared by the settings tests. The rule starts one local
 * download server on first use and, before each test, points the font and wallpaper URL templates
 * at it; this also undoes any override a test made. Every screen opened through launch is recorded
 * in a shared static list. After each test those screens are paused, stopped and destroyed, and
 * the default locale and night mode are reset so a language or dark-mode change cannot carry into
 * the next test. The helpers tap rows, read prefs, idle the main looper and poll for background
 * results.
 */
package com.belnedor.penta.pentanote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.settings.language.LanguageActivity;
import com.belnedor.penta.pentanote.settings.template.TemplateActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.font.FontPickerDialog;
import app.wallpaper.BackgroundDialog;
import downloadserver.LocalDownloadServer;
import io.realm.Realm;
import io.realm.Sort;
import model.TemplateRecord;

/** Steps through the settings screens; downloads go to the local server; screens close after each test. */
class SettingsScreens extends ExternalResource {
    private static LocalDownloadServer server;
    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the server take any free port; baseUrl() supplies the actual address, and
        // the same server is reused by every later test in the JVM.
        if (server == null) server = LocalDownloadServer.start(0);
        FontPickerDialog.fontUrlTemplate = server.baseUrl() + "/fonts/%s.ttf";
        BackgroundDialog.WALLPAPER_URL_FORMAT = server.baseUrl() + "/wallpaper-v2/%s";
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        controllers.clear();
        Locale.setDefault(Locale.ENGLISH);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is recorded so
     * after() can tear it down.
     */
    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    static <T extends Activity> T open(int settingRow, Class<T> screen) {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        // Tapping a row is expected to start the given screen. The intent is checked against the
        // class before that screen is launched with it.
        row(list(settings), settingRow).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return launch(screen, intent);
    }

    /** Returns the settings screen the pick restarts into. */
    static SettingsActivity pickLanguage(SettingsActivity settings, String name) {
        row(list(settings), 0).performClick();
        // peek leaves the for-result entry queued, so the getNextStartedActivity call below
        // receives the same intent and its request code, 1001, stays known for the reply.
        ShadowActivity.IntentForResult started = shadowOf(settings).peekNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        LanguageActivity languages = launch(LanguageActivity.class, shadowOf(settings).getNextStartedActivity());
        String[] names = languages.getResources().getStringArray(R.array.arr_languages);
        // The language row is found by its index in arr_languages; an unknown name gives -1, and
        // row() then fails its null check.
        row(languages.findViewById(R.id.languageList), Arrays.asList(names).indexOf(name)).performClick();
        assertTrue(languages.isFinishing());
        // The settings screen is given RESULT_CANCELED with no data, so any restart it performs
        // comes from its own handling of the return, not from data in the reply. If it starts
        // nothing, the same screen is returned.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        return restart == null ? settings : launch(SettingsActivity.class, restart);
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
        // The list is read from the dialog that was shown most recently, so this holds as long as
        // the card tap is the last thing to open one.
        return ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_template_dialog);
    }

    static List<Long> templateIds() {
        List<Long> ids = new ArrayList<>();
        // Ids are sorted ascending so the tests can compare them with fixed lists.
        for (TemplateRecord t : Realm.getDefaultInstance().where(TemplateRecord.class)
                .sort("id", Sort.ASCENDING).findAll()) {
            ids.add(t.getId());
        }
        return ids;
    }

    static RecyclerView list(SettingsActivity settings) {
        return settings.findViewById(R.id.recycler_view_setting_list);
    }

    static View row(RecyclerView list, int position) {
        // Scrolling and then idling lets the RecyclerView lay out and bind the row; the assertion
        // names the position if no holder is bound.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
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

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper on each pass so results
     * posted from download threads are delivered. On timeout it fails with the latest toast, which
     * usually says why.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            idle();
            Thread.sleep(20);
        }
    }
}
