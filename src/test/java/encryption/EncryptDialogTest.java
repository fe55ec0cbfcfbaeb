/*
 * Tests the password rules of EncryptDialog on its own, hosted by a TrashActivity. submit builds
 * the dialog for a note and its text, fills both password fields and presses OK. A dialog still
 * showing afterwards means the submission was rejected, and the reason is the latest toast.
 * Decryption goes through the same dialog with the confirmation left empty.
 */
package encryption;

import static com.belnedor.penta.pentanote.TestNotes.add;
import static com.belnedor.penta.pentanote.TestNotes.addChecklist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.trash.TrashActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import model.CheckListItem;
import model.Note;

/** The password rules of encrypting and decrypting a note (the row menu opens this dialog). */
@RunWith(RobolectricTestRunner.class)
public class EncryptDialogTest {
    @Rule public final OpenScreens screens = new OpenScreens();
    private final Realm realm = Realm.getDefaultInstance();
    /**
     * Field initialisers run in declaration order, so each test instance gets its own Realm and
     * host screen before its test method runs.
     */
    private final TrashActivity host = screens.build(TrashActivity.class).setup().get();

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * The text is passed apart from the note: plain body text to encrypt, the sealed body to
     * decrypt, or checklist lines joined by newlines.
     */
    private EncryptDialog submit(Note note, String text, String password, String confirm) {
        EncryptDialog dialog = new EncryptDialog(host, realm, note, text);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edt_encrypt_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.edt_encrypt_password_confirm)).setText(confirm);
        dialog.findViewById(R.id.btn_encrypt_ok).performClick();
        return dialog;
    }

    @Test
    public void passwordsMustMatchAndOnlyTheRightOneDecrypts() {
        Note note = add(realm, 1, "Bank", "PIN 4321", 100);
        // Mismatched passwords keep the dialog open and show the mismatch toast.
        assertTrue(submit(note, "PIN 4321", "s3cret", "other").isShowing());
        assertEquals(host.getString(R.string.toast_password_mismatch), ShadowToast.getTextOfLatestToast());
        // An empty password is refused in the same way. After both rejections the note is still
        // not encrypted.
        assertTrue(submit(note, "PIN 4321", "", "").isShowing());
        assertEquals(host.getString(R.string.toast_password_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(note.isEncrypted());

        submit(note, "PIN 4321", "s3cret", "s3cret");
        // The sealed body is kept so it can be compared after the failed decryption below.
        String sealed = note.getBody();
        assertTrue(submit(note, sealed, "wrong", "").isShowing());
        assertEquals(host.getString(R.string.toast_wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the sealed body untouched and the note still encrypted.
        assertEquals(sealed, note.getBody());
        assertTrue(note.isEncrypted());
    }

    @Test
    public void checklistItemsLeaveTheStoreAndComeBackWithTheirTicks() {
        // The assertions below show the "x " prefix giving a ticked item whose text is "alarm
        // 9876".
        Note note = addChecklist(realm, 2, "Codes", 100, "door 1234", "x alarm 9876");

        // The text passed holds the item texts without the prefix.
        submit(note, "door 1234\nalarm 9876", "pw", "pw");
        assertTrue(note.isEncrypted());
        assertTrue(note.getCheckListItems().isEmpty());
        // Encryption deletes the items from the store, not only from the note's list.
        assertEquals(0, realm.where(CheckListItem.class).findAll().size());

        // Decryption rebuilds both items in their first order, with their ticks.
        submit(note, note.getBody(), "pw", "");
        assertFalse(note.isEncrypted());
        assertEquals(2, note.getCheckListItems().size());
        assertFalse(note.getCheckListItems().get(0).isChecked());
        assertEquals("alarm 9876", note.getCheckListItems().get(1).getText());
        assertTrue(note.getCheckListItems().get(1).isChecked());
    }
}
