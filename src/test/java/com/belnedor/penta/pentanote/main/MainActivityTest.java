/*
 * End-to-end tests of the main note list, driving MainActivity and the screens it starts under
 * Robolectric, with the default Realm as the shared store. The screens are the text editor, QR
 * scanner, calendar dialog, speech recognizer and drawer entries. Notes are seeded through
 * TestNotes.add, and the activity is built through the OpenScreens rule. Each action is followed
 * by idling the main looper so dialogs and list refreshes settle. Started intents are taken one at
 * a time from the activity's shadow, and results such as speech or picked images are fed back with
 * receiveResult.
 */
package com.belnedor.penta.pentanote.main;

import static com.belnedor.penta.pentanote.TestNotes.add;
import static com.belnedor.penta.pentanote.TestNotes.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.backup.local.LocalBackupActivity;
import com.belnedor.penta.pentanote.backup.signin.BackupSignIn;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.feedback.BugReportActivity;
import com.belnedor.penta.pentanote.label.LabelActivity;
import com.belnedor.penta.pentanote.qrcode.QRCodeActivity;
import com.belnedor.penta.pentanote.qrcode.QRCodeActivityTest;
import com.belnedor.penta.pentanote.settings.SettingsActivity;
import com.belnedor.penta.pentanote.subscription.SubscriptionActivity;
import com.belnedor.penta.pentanote.trash.TrashActivity;
import com.belnedor.penta.pentanote.widget.CustomWidgetActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import app.calendar.CalendarDialog;
import io.realm.Realm;
import model.Note;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened when the test instance is constructed and closed in tearDown. The tests use it to
     * seed notes and to read back what the screens saved.
     */
    private final Realm realm = Realm.getDefaultInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Grants the permissions the speech and pin tests use, and lets the biometric manager
        // report that authentication is available.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Notes are dated in whole seconds of the real clock: the next one comes a second later. */
    private static void later() throws InterruptedException {
        // Sleeps 1100 ms rather than 1000, so the next note falls in a later whole second even
        // with scheduling delay. The newest-first order checks depend on that gap.
        Thread.sleep(1100);
        idle();
    }

    private void start(Intent intent) {
        // Each call replaces controller and activity, so every later helper acts on the newest
        // screen.
        controller = screens.build(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void start() {
        start(new Intent(app, MainActivity.class));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void dialogClick(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listNotes);
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        // Measure and layout create the rows. 1080×6000 is tall enough for every row these tests
        // use, and a row outside it has no holder, so itemView would throw.
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(int position) {
        return row(list(), position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        // Collects each row's body text in adapter order, which is the on-screen order the
        // assertions compare.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) bodies.add(text(row(i), R.id.tv_body));
        return bodies;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void bottomBar(int id) {
        ((BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses a row and picks an entry of its popup menu (the newest window). */
    private void rowMenu(RecyclerView list, int position, int itemId) {
        row(list, position).performLongClick();
        idle();
        // The long-press popup is a separate window outside the activity's view tree. The test
        // reaches WindowManagerGlobal by reflection and takes the most recently added root view.
        Object windows = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(windows, "mViews");
        View popup = views.get(views.size() - 1);
        while (!(popup instanceof ListView)) popup = ((ViewGroup) popup).getChildAt(0);
        ListView menu = (ListView) popup;
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) menu.performItemClick(null, i, 0);
        idle();
    }

    private void rowMenu(int position, int itemId) {
        rowMenu(list(), position, itemId);
    }

    private void speak(String words) {
        // Takes the speech recognizer request the activity started for a result, and answers with
        // a single recognised phrase under EXTRA_RESULTS.
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        idle();
    }

    /** Types the body in the text editor the intent opens and closes it. */
    private static void edit(Intent open, String body) {
        assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, open).setup();
        // An intent carrying "position_id" opens an existing note, and for those the edit-mode
        // button is pressed before typing.
        if (open.hasExtra("position_id")) editor.get().findViewById(R.id.imv_edit_mode).performClick();
        ((EditText) editor.get().findViewById(R.id.etBody)).setText(body);
        // The note is closed through its close button. Destroying the editor and idling then lets
        // the main list pick up the saved note.
        editor.get().findViewById(R.id.imv_close_note).performClick();
        editor.pause().stop().destroy();
        idle();
    }

    /**
     * Native graphics mode gives the QR test real pixels, so the written picture can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void threeNotesMadeThreeWaysAppearNewestFirst() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_no_notes).getVisibility());
        click(R.id.fab);
        edit(nextStarted(), "typed note");
        // Each later() puts the next note in a new second, so the newest-first order below is
        // fully decided.
        later();
        bottomBar(R.id.add_speech_bottom_bar_menu);
        speak("spoken note");
        later();

        bottomBar(R.id.add_qr_code_bottom_bar_menu);
        // The QR screen is built from the intent the bottom bar started. A picture encoding the
        // text is written to the cache dir, and its file URI is returned as the picked image.
        QRCodeActivity qr = screens.build(QRCodeActivity.class, nextStarted()).setup().get();
        File picture = new File(app.getCacheDir(), "qr.png");
        QRCodeActivityTest.writePicture(new FileOutputStream(picture), "scanned note");
        qr.findViewById(R.id.btn_pick_image_qr).performClick();
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        qr.findViewById(R.id.btn_save_qr_note).performClick();
        idle();

        assertEquals(Arrays.asList("scanned note", "spoken note", "typed note"), bodies());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout_no_notes).getVisibility());
    }

    @Test
    public void noteOpenedFromTheListStaysThereAfterSaving() {
        add(realm, 1, "Todo", "paint", 100);
        start();
        row(0).performClick();
        Intent open = nextStarted();
        // A note opened from the list carries calendar date 0, so after editing it stays in the
        // main list.
        assertEquals(0, open.getLongExtra(CalendarDialog.DATE_EXTRA, -1));
        edit(open, "paint the fence");
        assertEquals(Arrays.asList("paint the fence"), bodies());
    }

    @Test
    public void cloneTrashAndKeepOnTop() throws Exception {
        add(realm, 1, "Old", "first", 100);
        add(realm, 2, "New", "second", 200);
        start();
        // Keep-on-top on row 1 (note 1, the older one) lifts it above note 2 and shows the top
        // marker. Choosing it again a second later unmarks it and restores newest-first order.
        rowMenu(1, R.id.top_note);
        assertEquals(Arrays.asList("first", "second"), bodies());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.cardView_top_list).getVisibility());
        later();
        rowMenu(1, R.id.top_note);
        assertEquals(Arrays.asList("second", "first"), bodies());
        assertFalse(find(realm, 1).isMarked());

        // Row 0 is note 2 at this point, and cloning it only shows a warning toast. Cloning row 1
        // (note 1) creates note 3 with the same body.
        rowMenu(0, R.id.clone_note);
        assertEquals(activity.getString(R.string.toast_clone_warning), ShadowToast.getTextOfLatestToast());
        rowMenu(1, R.id.clone_note);
        assertEquals("first", find(realm, 3).getBody());
        assertEquals(3, list().getAdapter().getItemCount());

        // Two deletes on the top row send two notes to the trash, leaving one row, and note 2 is
        // among the trashed ones.
        rowMenu(0, R.id.delete_note);
        rowMenu(0, R.id.delete_note);
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(find(realm, 2).isTrash());
    }

    /**
     * Fills both password fields of the encrypt dialog and confirms.
     */
    private void password(String password, String confirm) {
        ((EditText) dialog().findViewById(R.id.edt_encrypt_password)).setText(password);
        ((EditText) dialog().findViewById(R.id.edt_encrypt_password_confirm)).setText(confirm);
        dialogClick(R.id.btn_encrypt_ok);
    }

    @Test
    public void encryptedNoteShowsNoTextAndOpensOnlyAfterDecrypting() {
        add(realm, 1, "Safe", "code 1234", 100);
        add(realm, 2, "Other", "plain", 200);
        start();
        rowMenu(1, R.id.encrypt_note);
        password("pw", "pw");
        // The encrypted row no longer shows the body text, and shows the encrypted icon instead.
        assertFalse(text(row(1), R.id.tv_body).contains("1234"));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imv_encrypted_note).getVisibility());
        row(1).performClick();
        assertEquals(activity.getString(R.string.toast_data_encrypted), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Choosing encrypt on an already encrypted note, with the password and an empty confirm
        // field, decrypts it.
        rowMenu(1, R.id.encrypt_note);
        password("pw", "");
        assertEquals("code 1234", text(row(1), R.id.tv_body));
        row(1).performClick();
        // Once decrypted, the row opens the editor with the note id under "position_id".
        assertEquals(1, nextStarted().getLongExtra("position_id", -1));
    }

    private void lockOrUnlock(RecyclerView list, int position) {
        rowMenu(list, position, R.id.biometric_lock_note);
        // Completes the pending biometric prompt as a success, which toggles the row's lock.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    @Test
    public void biometricLockKeepsANoteClosedUntilUnlocked() {
        add(realm, 1, "A", "one", 100);
        add(realm, 2, "B", "two", 200);
        start();
        // Both rows are locked. Row 1 then refuses to open, and copying it leaves the clipboard
        // empty.
        lockOrUnlock(list(), 0);
        lockOrUnlock(list(), 1);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imv_biometric_note).getVisibility());
        row(1).performClick();
        assertEquals(activity.getString(R.string.note_locked), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        rowMenu(1, R.id.copy_note);
        assertNull(app.getSystemService(ClipboardManager.class).getPrimaryClip());

        // Unlocking row 1 hides its lock icon and lets it open again.
        lockOrUnlock(list(), 1);
        assertEquals(View.GONE, row(1).findViewById(R.id.imv_biometric_note).getVisibility());
        row(1).performClick();
        assertEquals(1, nextStarted().getLongExtra("position_id", -1));
    }

    @Test
    public void pinCopyShareWidgetAndQrCode() {
        add(realm, 1, "Shop", "milk", 100);
        add(realm, 2, "Call", "Ann", 200);
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        rowMenu(0, R.id.pin_note);
        rowMenu(1, R.id.pin_note);
        // Notification 1 belongs to note 1 ("Shop", row 1), so each pin's notification id is its
        // note id.
        Notification pinned = shadowOf(notifications).getNotification(1);
        assertEquals("Shop", shadowOf(pinned).getContentTitle().toString());
        assertEquals("milk", shadowOf(pinned).getContentText().toString());
        assertEquals(1, shadowOf(pinned.contentIntent).getSavedIntent().getLongExtra("position_id", -1));
        // Each pin opens its own note, not the one pinned last.
        Notification older = shadowOf(notifications).getNotification(2);
        assertEquals(2, shadowOf(older.contentIntent).getSavedIntent().getLongExtra("position_id", -1));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imv_pin_note).getVisibility());
        // Pinning row 0 (note 2) a second time unpins it, leaving one notification.
        rowMenu(0, R.id.pin_note);
        assertEquals(1, shadowOf(notifications).size());

        // Row 0 is note 2, so copy puts "Ann" on the clipboard. Share on row 1 wraps "milk" in a
        // chooser intent.
        rowMenu(0, R.id.copy_note);
        assertEquals("Ann", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        rowMenu(1, R.id.share_note);
        assertEquals("milk", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(0, R.id.add_widget_note);
        assertEquals(CustomWidgetActivity.class.getName(), nextStarted().getComponent().getClassName());
        rowMenu(1, R.id.qrcode_note);
        assertTrue(dialog().findViewById(R.id.imv_qr_code_note).isShown());
    }

    @Test
    public void colourFilterGridAndHideModeChangeTheList() {
        int swatch = 0;
        int[] colors = app.getResources().getIntArray(R.array.arr_color_apply);
        for (int i = colors.length - 1; i >= 0; i--)
            if (colors[i] != Color.WHITE && colors[i] != 0xFF303135) swatch = colors[i];
        add(realm, 1, "Plain", "white", 100);
        Note coloured = add(realm, 2, "Tinted", "coloured", 200);
        final int colour = swatch;
        realm.executeTransaction(r -> coloured.setColor(colour));
        start();

        click(R.id.imv_sort_color);
        ((ViewGroup) dialog().findViewById(R.id.grid_sort_colors)).getChildAt(0).performClick();
        assertEquals(Arrays.asList("coloured"), bodies());
        click(R.id.imv_sort_color);
        // The default-colour choice shows only the white note, and the all-colours choice shows
        // both notes again.
        dialogClick(R.id.layout_sort_default_color);
        assertEquals(Arrays.asList("white"), bodies());
        click(R.id.imv_sort_color);
        dialogClick(R.id.tv_sort_all_colors);
        assertEquals(Arrays.asList("coloured", "white"), bodies());

        click(R.id.imv_view_mode);
        click(R.id.imv_hide_note);
        assertTrue(list().getLayoutManager() instanceof StaggeredGridLayoutManager);
        // Hide mode masks each character with a star: "coloured" (8 letters) shows 8 stars and
        // "white" shows 5.
        assertEquals(Arrays.asList("********", "*****"), bodies());
        // Starting again keeps both the grid layout and hide mode, so the 6-letter title "Tinted"
        // shows 6 stars.
        start();
        assertTrue(list().getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals("******", text(row(0), R.id.tv_title));
        click(R.id.imv_hide_note);
        click(R.id.imv_view_mode);
        // Turning both options off restores the linear list with plain text.
        assertFalse(list().getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Arrays.asList("coloured", "white"), bodies());
    }

    @Test
    public void calendarNoteIsMadeForAChosenDayShowsOnlyThereAndLocksThroughTheMainPrompt() {
        start();
        bottomBar(R.id.add_calendar_bar_menu);
        Dialog calendar = dialog();
        RecyclerView dayNotes = calendar.findViewById(R.id.rcv_calendar_notes);
        dialogClick(R.id.tv_calendar_date);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Month numbers are zero-based in both updateDate and GregorianCalendar, so the two name
        // the same day. The expected value is that day at local midnight.
        picker.updateDate(2030, 0, 15);
        idle();
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        long day = new GregorianCalendar(2030, 0, 15).getTimeInMillis();

        // The text and checklist buttons both start an editor carrying the chosen day under
        // DATE_EXTRA. Only the text note is saved, so with the spoken note the day ends up with
        // two notes.
        calendar.findViewById(R.id.btn_calendar_text_note).performClick();
        Intent open = nextStarted();
        assertEquals(day, open.getLongExtra(CalendarDialog.DATE_EXTRA, 0));
        edit(open, "dentist");
        calendar.findViewById(R.id.btn_calendar_checklist).performClick();
        assertEquals(day, nextStarted().getLongExtra(CalendarDialog.DATE_EXTRA, 0));
        calendar.findViewById(R.id.btn_calendar_speech_note).performClick();
        speak("buy flowers");

        assertEquals(2, dayNotes.getAdapter().getItemCount());
        assertEquals(day, realm.where(Note.class).equalTo("body", "buy flowers").findFirst().getCalendarDate());
        // Notes made for a calendar day do not appear in the main list.
        assertEquals(0, list().getAdapter().getItemCount());
        // Locking from the day list goes through the same biometric prompt helper as the main
        // list.
        lockOrUnlock(dayNotes, 0);
        assertEquals(View.VISIBLE, row(dayNotes, 0).findViewById(R.id.imv_biometric_note).getVisibility());
        // The next day has no notes and shows the empty label. Going back one day shows both notes
        // again.
        calendar.findViewById(R.id.imv_calendar_next_day).performClick();
        assertEquals(0, dayNotes.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.tv_no_calendar_notes).getVisibility());
        calendar.findViewById(R.id.imv_calendar_prev_day).performClick();
        assertEquals(2, dayNotes.getAdapter().getItemCount());
    }

    @Test
    public void widgetExtrasOpenCalendarOrSpeechOnStartAndOnNewIntent() {
        // The calendar widget extra opens the calendar dialog during start-up. A speech extra
        // delivered later through onNewIntent starts recognition, whose result becomes the only
        // note.
        start(new Intent(app, MainActivity.class).putExtra("is_open_calendar_toolbar_widget", true));
        assertTrue(dialog().findViewById(R.id.tv_calendar_date).isShown());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("is_open_speech_toolbar_widget", true));
        speak("from the widget");
        assertEquals(Arrays.asList("from the widget"), bodies());
    }

    /** Lets the drawer's slide run: it moves on each drawing pass. */
    private void slide() {
        // Each step advances time by 50 ms and draws one frame, so 30 steps cover 1.5 seconds of
        // the drawer's slide.
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }

    @Test
    public void drawerOpensEachScreenAndALanguageChangeRestarts() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        click(R.id.imv_home);
        slide();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer rather than finishing the activity.
        activity.onBackPressed();
        slide();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each row pairs a drawer item id with the screen it must start. The local name hides the
        // screens rule field inside this method.
        Object[][] screens = {{R.id.nav_backup, BackupSignIn.class}, {R.id.nav_local_backup, LocalBackupActivity.class},
                {R.id.nav_label, LabelActivity.class}, {R.id.nav_subscription, SubscriptionActivity.class},
                {R.id.nav_feedback, BugReportActivity.class}, {R.id.nav_trash, TrashActivity.class}};
        for (Object[] screen : screens) {
            menu.performIdentifierAction((Integer) screen[0], 0);
            assertEquals(((Class<?>) screen[1]).getName(), nextStarted().getComponent().getClassName());
        }
        menu.performIdentifierAction(R.id.nav_share, 0);
        // The share item wraps the store link in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.play_store_url), shared.getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.nav_comunity, 0);
        assertEquals(activity.getString(R.string.url_blog), nextStarted().getDataString());

        menu.performIdentifierAction(R.id.nav_settings, 0);
        // Settings is started for a result. RESULT_OK with the language flag set makes the
        // activity finish and ask to be started again.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        app.getSharedPreferences("PREFS_LANGUAGE", 0).edit()
                .putString("languageCode", "fr").putBoolean("isChangedLanguage", true).commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        // The queued restart intent builds the next activity, which applies the stored language
        // and clears the changed flag.
        start(nextStarted());
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse(app.getSharedPreferences("PREFS_LANGUAGE", 0).getBoolean("isChangedLanguage", true));
    }

    @Test
    public void adsOnlyForNonSubscribersAndFirstRunSeedsBackupCredits() throws Exception {
        start();
        // The first run seeds three backup credits under rewardedAd.
        assertEquals(3, app.getSharedPreferences("PREFS_REWARDED_AD", 0).getInt("rewardedAd", 0));
        FrameLayout ads = activity.findViewById(R.id.ad_view_main_container);
        // The banner is added later, so the loop polls up to 100 times at 20 ms intervals, about
        // two seconds in all.
        for (int i = 0; i < 100 && ads.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // Credits are set to 1 before the second start to show it does not reseed them to 3. With
        // the premium flag set, the ad container is hidden.
        app.getSharedPreferences("PREFS_REWARDED_AD", 0).edit().putInt("rewardedAd", 1).commit();
        app.getSharedPreferences(SubscriptionActivity.PREFS_FILE_NAME, 0).edit()
                .putBoolean(SubscriptionActivity.PREMIUM_KEY, true).commit();
        start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_view_main_container).getVisibility());
        assertEquals(1, app.getSharedPreferences("PREFS_REWARDED_AD", 0).getInt("rewardedAd", 0));
    }
}
