package com.belnedor.penta.pentanote.main;

import static com.belnedor.penta.pentanote.TestNotes.add;
import static com.belnedor.penta.pentanote.TestNotes.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.qrcode.QRCodeActivity;
import com.belnedor.penta.pentanote.qrcode.QRCodeActivityTest;
import com.belnedor.penta.pentanote.widget.CustomWidgetActivity;
import com.google.android.material.bottomappbar.BottomAppBar;

import org.junit.After;
import org.junit.Before;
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
import java.util.List;

import app.calendar.CalendarDialog;
import io.realm.Realm;
import model.Note;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();
    private MainActivity activity;

    @Before
    public void setUp() {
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

    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.listNotes);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The body of each row, top to bottom. */
    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) bodies.add(text(row(i), R.id.tv_body));
        return bodies;
    }

    private void bottomBar(int id) {
        ((BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses a row and picks an entry of its popup menu. */
    private void rowMenu(int position, int itemId) {
        row(position).performLongClick();
        idle();
        Object windows = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(windows, "mViews");
        ListView menu = findList(views.get(views.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) menu.performItemClick(null, i, 0);
        }
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void threeNotesMadeThreeWaysAppearNewestFirst() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_no_notes).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        Intent editor = nextStarted();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        ActivityController<EditorActivity> text = Robolectric.buildActivity(EditorActivity.class, editor).setup();
        ((EditText) text.get().findViewById(R.id.etTitle)).setText("Typed");
        ((EditText) text.get().findViewById(R.id.etBody)).setText("typed note");
        text.get().findViewById(R.id.imv_close_note).performClick();
        text.pause().stop().destroy();
        later();

        bottomBar(R.id.add_speech_bottom_bar_menu);
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("spoken note"))));
        later();

        bottomBar(R.id.add_qr_code_bottom_bar_menu);
        ActivityController<QRCodeActivity> qr = Robolectric.buildActivity(QRCodeActivity.class, nextStarted()).setup();
        File picture = new File(app.getCacheDir(), "qr.png");
        QRCodeActivityTest.writePicture(new FileOutputStream(picture), "scanned note");
        qr.get().findViewById(R.id.btn_pick_image_qr).performClick();
        shadowOf(qr.get()).receiveResult(shadowOf(qr.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        qr.get().findViewById(R.id.btn_save_qr_note).performClick();
        idle();

        assertEquals(Arrays.asList("scanned note", "spoken note", "typed note"), bodies());
        assertEquals("Typed", text(row(2), R.id.tv_title));
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout_no_notes).getVisibility());
    }

    @Test
    public void cloneTrashAndKeepOnTop() {
        add(realm, 1, "Old", "first", 100);
        add(realm, 2, "New", "second", 200);
        start();
        assertEquals(Arrays.asList("second", "first"), bodies());

        rowMenu(1, R.id.top_note);
        assertEquals(Arrays.asList("first", "second"), bodies());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.cardView_top_list).getVisibility());
        rowMenu(1, R.id.top_note);
        assertEquals(Arrays.asList("second", "first"), bodies());
        assertTrue(find(realm, 2).isMarked());
        assertFalse(find(realm, 1).isMarked());

        rowMenu(0, R.id.clone_note);
        assertEquals(activity.getString(R.string.toast_clone_warning), ShadowToast.getTextOfLatestToast());
        rowMenu(1, R.id.clone_note);
        assertEquals("first", find(realm, 3).getBody());
        assertEquals(3, list().getAdapter().getItemCount());

        rowMenu(0, R.id.delete_note);
        rowMenu(0, R.id.delete_note);
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(find(realm, 2).isTrash());
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void encryptedNoteShowsNoTextAndOpensOnlyAfterDecrypting() {
        add(realm, 1, "Safe", "code 1234", 100);
        add(realm, 2, "Other", "plain", 200);
        start();
        rowMenu(1, R.id.encrypt_note);
        ((EditText) dialog().findViewById(R.id.edt_encrypt_password)).setText("pw");
        ((EditText) dialog().findViewById(R.id.edt_encrypt_password_confirm)).setText("pw");
        dialog().findViewById(R.id.btn_encrypt_ok).performClick();
        idle();
        assertFalse(text(row(1), R.id.tv_body).contains("1234"));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imv_encrypted_note).getVisibility());

        row(1).performClick();
        assertEquals(activity.getString(R.string.toast_data_encrypted), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        rowMenu(1, R.id.encrypt_note);
        ((EditText) dialog().findViewById(R.id.edt_encrypt_password)).setText("pw");
        dialog().findViewById(R.id.btn_encrypt_ok).performClick();
        idle();
        assertEquals("code 1234", text(row(1), R.id.tv_body));
        row(1).performClick();
        assertEquals(1, nextStarted().getLongExtra("position_id", -1));
    }

    private void lockOrUnlock(int position) {
        rowMenu(position, R.id.biometric_lock_note);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    @Test
    public void biometricLockKeepsANoteClosedUntilUnlocked() {
        add(realm, 1, "A", "one", 100);
        add(realm, 2, "B", "two", 200);
        start();
        lockOrUnlock(0);
        lockOrUnlock(1);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imv_biometric_note).getVisibility());
        row(1).performClick();
        assertEquals(activity.getString(R.string.note_locked), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        rowMenu(1, R.id.copy_note);
        assertNull(((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip());

        lockOrUnlock(1);
        assertEquals(View.GONE, row(1).findViewById(R.id.imv_biometric_note).getVisibility());
        row(1).performClick();
        assertEquals(EditorActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pinCopyShareWidgetAndQrCode() {
        add(realm, 1, "Shop", "milk", 100);
        add(realm, 2, "Call", "Ann", 200);
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        rowMenu(0, R.id.pin_note);
        rowMenu(1, R.id.pin_note);
        Notification pinned = shadowOf(notifications).getNotification(1);
        assertEquals("Shop", shadowOf(pinned).getContentTitle().toString());
        assertEquals("milk", shadowOf(pinned).getContentText().toString());
        Intent opened = shadowOf(pinned.contentIntent).getSavedIntent();
        assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getLongExtra("position_id", -1));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imv_pin_note).getVisibility());
        rowMenu(0, R.id.pin_note);
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(1, shadowOf(notifications).size());

        rowMenu(0, R.id.copy_note);
        assertEquals("Ann", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
        rowMenu(1, R.id.share_note);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("milk", share.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(0, R.id.add_widget_note);
        Intent widget = nextStarted();
        assertEquals(CustomWidgetActivity.class.getName(), widget.getComponent().getClassName());
        rowMenu(1, R.id.qrcode_note);
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.imv_qr_code_note));
    }

    @Test
    public void colourFilterGridAndHideModeChangeTheList() {
        int[] colors = app.getResources().getIntArray(R.array.arr_color_apply);
        int firstSwatch = 0;
        for (int i = colors.length - 1; i >= 0; i--)
            if (colors[i] != android.graphics.Color.WHITE && colors[i] != 0xFF303135) firstSwatch = colors[i];
        add(realm, 1, "Plain", "white", 100);
        Note coloured = add(realm, 2, "Tinted", "coloured", 200);
        final int colour = firstSwatch;
        realm.executeTransaction(r -> coloured.setColor(colour));
        start();

        activity.findViewById(R.id.imv_sort_color).performClick();
        ((ViewGroup) dialog().findViewById(R.id.grid_sort_colors)).getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("coloured"), bodies());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_layout_sort_by_color).getVisibility());
        activity.findViewById(R.id.imv_sort_color).performClick();
        dialog().findViewById(R.id.layout_sort_default_color).performClick();
        idle();
        assertEquals(Arrays.asList("white"), bodies());
        activity.findViewById(R.id.imv_sort_color).performClick();
        dialog().findViewById(R.id.tv_sort_all_colors).performClick();
        idle();
        assertEquals(Arrays.asList("coloured", "white"), bodies());

        activity.findViewById(R.id.imv_view_mode).performClick();
        activity.findViewById(R.id.imv_hide_note).performClick();
        idle();
        assertTrue(list().getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Arrays.asList("********", "*****"), bodies());

        start();
        assertTrue(list().getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals("******", text(row(0), R.id.tv_title));
        activity.findViewById(R.id.imv_hide_note).performClick();
        activity.findViewById(R.id.imv_view_mode).performClick();
        idle();
        assertFalse(list().getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Arrays.asList("coloured", "white"), bodies());
    }

    @Test
    public void noteOpenedFromTheListStaysThereAfterSaving() {
        add(realm, 1, "Todo", "paint", 100);
        start();
        row(0).performClick();
        Intent open = nextStarted();
        assertEquals(0, open.getLongExtra(CalendarDialog.DATE_EXTRA, -1));
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, open).setup();
        editor.get().findViewById(R.id.imv_edit_mode).performClick();
        ((EditText) editor.get().findViewById(R.id.etBody)).setText("paint the fence");
        editor.get().findViewById(R.id.imv_close_note).performClick();
        editor.pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList("paint the fence"), bodies());
    }
}
