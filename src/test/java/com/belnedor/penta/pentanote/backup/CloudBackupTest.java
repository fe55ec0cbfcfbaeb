/*
 * Robolectric tests drive the cloud backup flow from the sign-in screen to the storage screen.
 * signIn clicks the sign-in card, answers the request it starts with a result, then builds the
 * storage screen from the intent the sign-in screen sends next; every test that needs the storage
 * screen goes through it. setUp points the storage property at a temporary folder and seeds two
 * notes. Backups show up as files in userFolder, which tests count, create with storeBackup or
 * delete directly. idle advances the main looper so posted work has run before each assertion.
 */
package com.belnedor.penta.pentanote.backup;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.backup.signin.BackupSignIn;
import com.belnedor.penta.pentanote.subscription.SubscriptionActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import static com.belnedor.penta.pentanote.backup.LocalBackupActivityTest.dialogMessage;
import static com.belnedor.penta.pentanote.backup.LocalBackupActivityTest.noteTitles;
import static com.belnedor.penta.pentanote.backup.LocalBackupActivityTest.setNotes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Every activity in these tests is built through this rule.
     */
    @Rule public final OpenScreens screens = new OpenScreens();
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File userFolder;

    @Before
    public void setUp() {
        // userFolder sits under the same root, and the file counts asserted later depend on
        // backups being written there.
        System.setProperty("pentanote.storage.dir", storage.getRoot().getPath());
        userFolder = new File(storage.getRoot(), "pentanote_local-user");
        setNotes("Shopping", "Ideas");
    }

    private static void idle() {
        // idleFor moves the looper clock forward by 100 ms, so tasks posted with a short delay
        // also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void setCredits(int credits) {
        // Credits are an int under the rewardedAd key, and the storage screen shows them in
        // tv_backup_left.
        app.getSharedPreferences("PREFS_REWARDED_AD", Context.MODE_PRIVATE).edit().putInt("rewardedAd", credits).apply();
    }

    /** Signs in on the sign-in screen and opens the storage screen it leads to. */
    private ActivityController<StorageActivity> signIn() {
        BackupSignIn signIn = screens.build(BackupSignIn.class).setup().get();
        signIn.findViewById(R.id.card_sign_in).performClick();
        // The first started activity is the sign-in request. Answering it with RESULT_OK and an
        // empty intent completes the sign-in, after which the screen must start the storage screen
        // and finish.
        Intent request = shadowOf(signIn).getNextStartedActivity();
        shadowOf(signIn).receiveResult(request, Activity.RESULT_OK, new Intent());
        idle();
        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        // The storage screen is built from the exact intent the sign-in screen sent, so whatever
        // extras it carries arrive too.
        ActivityController<StorageActivity> controller = screens.build(StorageActivity.class, next).setup();
        idle();
        return controller;
    }

    private static void makeBackup(StorageActivity activity, String title) {
        activity.findViewById(R.id.btn_backup_now).performClick();
        // The title dialog is the latest dialog after the button click, and clicking its card
        // confirms the backup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_backup_title)).setText(title);
        dialog.findViewById(R.id.card_backup_dialog).performClick();
        idle();
    }

    private static List<String> rows(StorageActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.listbackups);
        List<String> texts = new ArrayList<>();
        // Only child views the RecyclerView has laid out are read; the lists in these tests hold
        // at most two rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void storeBackup(String fileName) {
        userFolder.mkdirs();
        try (Realm realm = Realm.getDefaultInstance()) {
            // writeCopyTo saves the current store, which holds the notes from setUp, as a backup
            // file. A row shows the part of the name before the underscore, so "Work_1700000000"
            // is listed as Work.
            realm.writeCopyTo(new File(userFolder, fileName));
        }
    }

    private static void chooseFromRowMenu(StorageActivity activity, int row, int item) {
        RecyclerView list = activity.findViewById(R.id.listbackups);
        list.getChildAt(row).findViewById(R.id.imv_backup_setting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen menu item, in place of tapping
        // the shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void twoBackupsAreListedWithTitlesAndDatesAndSpendOneCreditEach() {
        // Two credits allow exactly two backups; each one lowers tv_backup_left by one, from 2 to
        // 1 to 0.
        setCredits(2);
        StorageActivity activity = signIn().get();
        assertEquals("local.user@example.com", text(activity, R.id.tv_account_backup));
        assertEquals("2", text(activity, R.id.tv_backup_left));

        makeBackup(activity, "Work");
        assertEquals("1", text(activity, R.id.tv_backup_left));
        makeBackup(activity, "Home");
        assertEquals("0", text(activity, R.id.tv_backup_left));

        assertEquals("2", text(activity, R.id.tv_total_backups));
        assertEquals(List.of("Work", "Home"), rows(activity, R.id.tv_title_backup));
        for (String date : rows(activity, R.id.tv_date_backup)) {
            // Each date must match two digits, two digits, four digits, then a 12-hour time with
            // AM or PM.
            assertTrue(date, date.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M"));
        }
        assertEquals(2, userFolder.list().length);

        // No credits left: the watch-ad dialog shows instead of a new backup.
        activity.findViewById(R.id.btn_backup_now).performClick();
        // With no credits the same button opens the watch-ad dialog, and the file count stays at
        // 2.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tv_watch_ad_custom), ((TextView) dialog.findViewById(R.id.tv_watch_ad)).getText().toString());
        assertEquals(2, userFolder.list().length);
    }

    @Test
    public void restoringABackupBringsItsNotesBackOnTheNextStart() {
        // The stored backup holds Shopping and Ideas; setNotes then replaces them, so a successful
        // restore is visible in the titles.
        storeBackup("Work_1700000000");
        setNotes("Changed");
        ActivityController<StorageActivity> controller = signIn();

        chooseFromRowMenu(controller.get(), 0, R.id.restore_backup);
        ShadowDialog.getLatestDialog().findViewById(R.id.card_restore_backup_yes).performClick();
        idle();

        // The restore ends with the dialog whose OK ends the process; the test stops before it.
        assertEquals(app.getString(R.string.snack_bar_restore_backup),
                dialogMessage());
        // The screen is destroyed before noteTitles opens its own Realm instance; Shopping and
        // Ideas can only come from the backup.
        controller.destroy();
        assertEquals(List.of("Shopping", "Ideas"), noteTitles());
    }

    @Test
    public void deletingABackupRemovesItsRowAndFile() {
        storeBackup("Work_1700000000");
        storeBackup("Home_1700000500");
        StorageActivity activity = signIn().get();

        chooseFromRowMenu(activity, 0, R.id.delete_backup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(app.getString(R.string.snack_deleted_backup), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Home"), rows(activity, R.id.tv_title_backup));
        assertEquals("1", text(activity, R.id.tv_total_backups));
        // Deleting removes the backup's file as well as its row, and the total drops from 2 to 1.
        assertFalse(new File(userFolder, "Work_1700000000").exists());
    }

    @Test
    public void signingOutReturnsToTheSignInScreen() {
        StorageActivity activity = signIn().get();
        shadowOf(activity).clickMenuItem(R.id.signout_backup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After sign-out no user is signed in, and the storage screen sends the user back to
        // sign-in and finishes.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(BackupSignIn.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Signed out, the sign-in screen stays.
        BackupSignIn signIn = screens.build(BackupSignIn.class).setup().get();
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void aSignedInUserSkipsTheSignInScreen() {
        signIn();
        // The sign-in outlives the finished sign-in screen, so a second sign-in screen forwards
        // straight to the storage screen.
        BackupSignIn again = screens.build(BackupSignIn.class).setup().get();
        assertEquals(StorageActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCancelledSignInStaysOnTheSignInScreen() {
        BackupSignIn signIn = screens.build(BackupSignIn.class).setup().get();
        signIn.findViewById(R.id.card_sign_in).performClick();
        Intent request = shadowOf(signIn).getNextStartedActivity();
        // A cancelled result carries no data intent; the screen shows a toast, starts nothing and
        // stays open.
        shadowOf(signIn).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void aTitleWithAnUnderscoreIsRefused() {
        setCredits(1);
        StorageActivity activity = signIn().get();
        // For the refused title, the folder is never created and the single credit stays unspent.
        makeBackup(activity, "My_notes");

        assertEquals(app.getString(R.string.toast_backup_title_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(userFolder.exists());
        assertEquals("1", text(activity, R.id.tv_backup_left));
    }

    @Test
    public void aSubscriberBacksUpWithoutSpendingCredits() {
        setCredits(0);
        app.getSharedPreferences(SubscriptionActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SubscriptionActivity.PREMIUM_KEY, true).apply();
        StorageActivity activity = signIn().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cardWatchAd).getVisibility());

        makeBackup(activity, "Work");
        assertEquals(List.of("Work"), rows(activity, R.id.tv_title_backup));
        assertEquals("0", text(activity, R.id.tv_backup_left));
    }

    @Test
    public void aBackupGoneFromStorageCannotBeDeleted() {
        storeBackup("Work_1700000000");
        StorageActivity activity = signIn().get();
        // The file is removed after the screen has listed it, so the row is still there when the
        // delete fails, and it stays.
        new File(userFolder, "Work_1700000000").delete();

        chooseFromRowMenu(activity, 0, R.id.delete_backup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(app.getString(R.string.snack_failed_delete_backup), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Work"), rows(activity, R.id.tv_title_backup));
    }

    @Test
    public void withoutANetworkNoBackupStarts() {
        setCredits(1);
        StorageActivity activity = signIn().get();
        // Clearing the active network makes the device report no connection. Comparing the latest
        // dialog before and after the click shows that no title dialog opened.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_backup_now).performClick();

        assertEquals(app.getString(R.string.toast_warning_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
