/*
 * Turns a note's text into a password-sealed string and back. The static encrypt and decrypt hold
 * all the crypto: each call uses a fresh salt and IV, a key from deriveKey, and the byte layout
 * salt(16) | iv(12) | ciphertext and tag. encryptNote and decryptNote run the crypto first and
 * change the store only afterwards, inside one Realm transaction, so a thrown
 * GeneralSecurityException leaves the note untouched. The note's encrypted flag chooses the
 * direction, both in onCreate's layout and in onConfirm.
 */
package encryption;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnedor.penta.pentanote.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import io.realm.Realm;
import io.realm.RealmList;
import model.CheckListItem;
import model.Note;

/**
 * Encrypts a note with a password, or decrypts an encrypted one. The key is derived from the
 * password with PBKDF2 (HMAC-SHA256, a random salt) and the text is sealed with AES-GCM; the body
 * then holds Base64(salt | iv | ciphertext) and the note is flagged encrypted. GCM's tag makes a
 * wrong password fail instead of giving garbage, and the note stays as it is.
 * A checklist's items are sealed with their checked state ("[x] " or "[ ] " before each line) and
 * taken out of the store while encrypted; decrypting makes them again.
 */
public class EncryptDialog extends Dialog {

    /**
     * decrypt cuts the decoded bytes using SALT_BYTES and IV_BYTES and needs the same iteration
     * count and key size. Bodies sealed with other values would no longer open.
     */
    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * Both markers are four characters long. decryptNote relies on that when it strips either one
     * with a single substring call.
     */
    private static final String CHECKED = "[x] ";
    private static final String UNCHECKED = "[ ] ";

    private final Realm realm;
    private final Note note;
    /**
     * Used as the text to seal for non-checklist notes; checklists are rebuilt from their items
     * instead.
     */
    private final String plainText;
    private EditText passwordEdit, confirmEdit;

    public EncryptDialog(Context context, Realm realm, Note note, String plainText) {
        super(context);
        this.realm = realm;
        this.note = note;
        this.plainText = plainText;
    }

    private static byte[] deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // The spec's internal copy of the password is wiped even when derivation throws.
            spec.clearPassword();
        }
    }

    static String encrypt(String text, String password) throws GeneralSecurityException {
        // A new salt and IV on each call mean that sealing the same text twice gives different
        // bodies.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(salt);
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(password.toCharArray(), salt), "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        // Worked size: "hi" is 2 UTF-8 bytes and seals to 18 (text plus a 16-byte tag). The output
        // is 16 + 12 + 18 = 46 bytes, which is 64 Base64 characters.
        byte[] out = new byte[SALT_BYTES + IV_BYTES + sealed.length];
        System.arraycopy(salt, 0, out, 0, SALT_BYTES);
        System.arraycopy(iv, 0, out, SALT_BYTES, IV_BYTES);
        System.arraycopy(sealed, 0, out, SALT_BYTES + IV_BYTES, sealed.length);
        // NO_WRAP gives one line with no line breaks, matching the flag decrypt uses.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws GeneralSecurityException for a wrong password or a damaged text. */
    static String decrypt(String encoded, String password) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Bad Base64 is turned into a GeneralSecurityException, so callers handle one
            // exception type for every kind of bad input.
            throw new GeneralSecurityException(e);
        }
        // The minimum is 16 + 12 + 16 = 44 bytes, which is exactly what an empty text seals to.
        if (in.length < SALT_BYTES + IV_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("too short");
        }
        byte[] salt = Arrays.copyOfRange(in, 0, SALT_BYTES);
        byte[] iv = Arrays.copyOfRange(in, SALT_BYTES, SALT_BYTES + IV_BYTES);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(password.toCharArray(), salt), "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
        // doFinal checks the GCM tag. A wrong password gives a different key, so the tag check
        // fails and an exception is thrown instead of garbage being returned.
        byte[] plain = cipher.doFinal(in, SALT_BYTES + IV_BYTES, in.length - SALT_BYTES - IV_BYTES);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private String checklistText() {
        StringBuilder text = new StringBuilder();
        for (CheckListItem item : note.getCheckListItems()) {
            // Items are separated by a newline, with none after the last. For example, checked
            // "milk" and unchecked "eggs" give "[x] milk\n[ ] eggs".
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(item.isChecked() ? CHECKED : UNCHECKED).append(item.getText());
        }
        return text.toString();
    }

    private void encryptNote(String password) throws GeneralSecurityException {
        // Sealing happens before the transaction, so a failure here never starts a write.
        final String sealed = encrypt(note.isCheckList() ? checklistText() : plainText, password);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (note.isCheckList()) {
                    // The items are removed from the store. While the note is encrypted, their
                    // text and checked state exist only in the sealed body.
                    note.getCheckListItems().deleteAllFromRealm();
                }
                note.setBody(sealed);
                note.setEncrypted(true);
                realm.copyToRealmOrUpdate(note);
            }
        });
    }

    private void decryptNote(String password) throws GeneralSecurityException {
        final String text = decrypt(note.getBody(), password);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (note.isCheckList()) {
                    RealmList<CheckListItem> items = new RealmList<>();
                    Number maxId = realm.where(CheckListItem.class).max("id");
                    // New ids continue after the largest CheckListItem id in the store. A maximum
                    // of 7 gives 8, 9 and so on; an empty table starts at 1.
                    long nextId = (maxId == null) ? 1 : maxId.longValue() + 1;
                    // Empty text makes no items, because "".split would give one empty line. The
                    // limit of -1 keeps trailing empty lines, so an empty last item comes back.
                    for (String line : text.isEmpty() ? new String[0] : text.split("\n", -1)) {
                        CheckListItem item = realm.createObject(CheckListItem.class, nextId++);
                        item.setChecked(line.startsWith(CHECKED));
                        // A line without a marker is kept whole as an unchecked item.
                        item.setText(line.startsWith(CHECKED) || line.startsWith(UNCHECKED) ? line.substring(CHECKED.length()) : line);
                        items.add(item);
                    }
                    note.setCheckListItems(items);
                    // A checklist's content lives in its items, so the sealed body is cleared.
                    note.setBody("");
                } else {
                    note.setBody(text);
                }
                note.setEncrypted(false);
                realm.copyToRealmOrUpdate(note);
            }
        });
    }

    private void toast(int resId) {
        Toast.makeText(getContext(), getContext().getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    private void onConfirm() {
        String password = passwordEdit.getText().toString();
        if (password.isEmpty()) {
            toast(R.string.toast_password_empty);
            return;
        }
        try {
            if (note.isEncrypted()) {
                decryptNote(password);
                toast(R.string.toast_note_decrypted);
            } else {
                // The password is confirmed only when encrypting; the confirm field is hidden when
                // decrypting.
                if (!password.equals(confirmEdit.getText().toString())) {
                    toast(R.string.toast_password_mismatch);
                    return;
                }
                encryptNote(password);
                toast(R.string.toast_note_encrypted);
            }
            dismiss();
        } catch (GeneralSecurityException e) {
            // A failure never changes the store, so the flag still shows which direction failed.
            toast(note.isEncrypted() ? R.string.toast_wrong_password : R.string.toast_encrypt_failed);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_encrypt);
        // Applied after the content is set, so the dialog spans the full width and keeps its
        // content's height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = findViewById(R.id.tv_encrypt_title);
        passwordEdit = findViewById(R.id.edt_encrypt_password);
        confirmEdit = findViewById(R.id.edt_encrypt_password_confirm);
        Button okButton = findViewById(R.id.btn_encrypt_ok);
        Button cancelButton = findViewById(R.id.btn_encrypt_cancel);

        if (note.isEncrypted()) {
            title.setText(R.string.title_decrypt_note);
            okButton.setText(R.string.context_decrypt);
            confirmEdit.setVisibility(View.GONE);
        } else {
            title.setText(R.string.title_encrypt_note);
            okButton.setText(R.string.context_encrypt);
        }

        okButton.setOnClickListener(v -> onConfirm());
        cancelButton.setOnClickListener(v -> dismiss());
    }
}
