/*
 * Robolectric tests cover local backup and restore through LocalBackupActivity, where each action
 * must first pass a biometric prompt. setUp grants the storage permissions, reports biometrics as
 * available and seeds two notes. authenticate clicks a button, lets the prompt appear and then
 * succeeds it. Backups are found in a pentanote folder under the public Downloads directory.
 * setNotes, noteTitles and dialogMessage are package-visible and reused by CloudBackupTest.
 */
package com.belnedor.penta.pentanote.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.backup.local.LocalBackupActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import model.Note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        biometrics(true);
        setNotes("Shopping", "Ideas");
    }

    private void biometrics(boolean enrolled) {
        ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
        // false makes the manager report that it cannot authenticate, which
        // withoutABiometricSensorNothingRuns relies on.
        manager.setCanAuthenticate(enrolled);
    }

    static void setNotes(String... titles) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // All notes are deleted first, so the store then holds exactly the given titles
                // with ids 1, 2, … in order; setNotes("Changed") leaves one note with id 1.
                r.where(Note.class).findAll().deleteAllFromRealm();
                long id = 1;
                for (String title : titles) r.createObject(Note.class, id++).setTitle(title);
            });
        }
    }

    static List<String> noteTitles() {
        List<String> titles = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            // Titles are collected in query order, and the tests compare them as ordered lists.
            for (Note note : realm.where(Note.class).findAll()) titles.add(note.getTitle());
        }
        return titles;
    }

    private static void authenticate(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // The first idle lets the click show the prompt. A current session is needed before it can
        // succeed, and the second idle runs the work that success triggers.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static File[] backups() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pentanote").listFiles();
        // listFiles gives null when the folder does not exist; mapping that to an empty array
        // makes a count of 0 mean no backup was made.
        return files == null ? new File[0] : files;
    }

    @Test
    public void backupThenRestoreBringsTheOldNotesBackOnTheNextStart() {
        ActivityController<LocalBackupActivity> controller = screens.build(LocalBackupActivity.class).setup();
        LocalBackupActivity activity = controller.get();

        authenticate(activity, R.id.btn_local_backup_now);
        File[] files = backups();
        assertEquals(1, files.length);
        // A backup file is named pentanote_backup_, then digits, then .realm.
        assertTrue(files[0].getName().matches("pentanote_backup_\\d+\\.realm"));

        setNotes("Changed");
        authenticate(activity, R.id.btn_local_restore_now);
        // Restoring opens an ACTION_OPEN_DOCUMENT picker, which the test answers with the file it
        // just wrote.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(files[0])));
        shadowOf(Looper.getMainLooper()).idle();

        // The restore ends with the dialog whose OK ends the process; the test stops before it.
        assertEquals(app.getString(R.string.snack_bar_restore_backup),
                dialogMessage());
        // The screen is destroyed before the titles are read; Shopping and Ideas can only have
        // come back from the backup.
        controller.destroy();
        assertEquals(List.of("Shopping", "Ideas"), noteTitles());
    }

    @Test
    public void aRestoreThatFailsKeepsTheAppAndTheNotes() {
        LocalBackupActivity activity = screens.build(LocalBackupActivity.class).setup().get();
        authenticate(activity, R.id.btn_local_restore_now);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A file URI with nothing behind it makes the restore fail: a toast, no dialog, and the
        // notes unchanged.
        Uri missing = Uri.fromFile(new File(app.getCacheDir(), "missing.realm"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(missing));

        assertEquals(app.getString(R.string.toast_bk_restore_failed), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("Shopping", "Ideas"), noteTitles());

        // A document that opens but cannot be read leaves the notes too.
        Uri unreadable = Uri.parse("content://documents/unreadable.realm");
        // The registered stream throws on its first read, so the document opens but no byte can be
        // read.
        shadowOf(activity.getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        authenticate(activity, R.id.btn_local_restore_now);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(unreadable));

        // Two toasts in all, one for each failed restore.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("Shopping", "Ideas"), noteTitles());
    }

    @Test
    public void withoutABiometricSensorNothingRuns() {
        biometrics(false);
        LocalBackupActivity activity = screens.build(LocalBackupActivity.class).setup().get();
        activity.findViewById(R.id.btn_local_backup_now).performClick();

        assertEquals(app.getString(R.string.warning_biometric_no_sensor_available), ShadowToast.getTextOfLatestToast());
        // Without a sensor the click only shows a toast: no prompt is created and no backup file
        // appears.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(0, backups().length);
    }
}
