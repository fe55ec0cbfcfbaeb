/*
 * The two picture buttons start another app: the camera writes into a cache file through a
 * FileProvider URI, and the picker returns a content URI. onActivityResult hands that URI to
 * showPicture, which loads and decodes the QR code and keeps the text in scannedText. The save
 * button writes a new Note in a Realm transaction, using the instance opened in onCreate and
 * closed in onDestroy.
 */
package com.belnedor.penta.pentanote.qrcode;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.belnedor.penta.pentanote.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import app.util.LocaleContextWrapper;
import io.realm.Realm;
import io.realm.RealmList;
import model.Note;

/**
 * Reads a QR code from a picture, taken with the camera or picked from the device, shows its text
 * and saves that text as a new note in the main list.
 */
public class QRCodeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onActivityResult tells the two results apart only by these codes, so they must stay
     * distinct.
     */
    static final int REQUEST_TAKE_PHOTO = 10;
    static final int REQUEST_PICK_IMAGE = 11;
    private static final int MAX_IMAGE_SIDE = 2048;

    private Realm realm;
    private ImageView pictureView;
    private TextView resultView;
    private Button saveButton;
    /**
     * Kept from takePhoto until onActivityResult, because the photo is read from this chosen URI
     * and not from the result intent.
     */
    private Uri photoUri;
    /**
     * Null until a decode succeeds. The save button is enabled only while this field holds
     * non-empty text.
     */
    private String scannedText;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        realm = Realm.getDefaultInstance();

        pictureView = findViewById(R.id.imv_qr_picture);
        resultView = findViewById(R.id.tv_qr_result);
        saveButton = findViewById(R.id.btn_save_qr_note);

        findViewById(R.id.imv_back_qrcode).setOnClickListener(this);
        findViewById(R.id.btn_take_photo_qr).setOnClickListener(this);
        findViewById(R.id.btn_pick_image_qr).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imv_back_qrcode) {
            finish();
        } else if (id == R.id.btn_take_photo_qr) {
            takePhoto();
        } else if (id == R.id.btn_pick_image_qr) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startForResult(Intent.createChooser(intent, getResources().getString(R.string.btn_pick_image_qr)), REQUEST_PICK_IMAGE);
        } else if (id == R.id.btn_save_qr_note) {
            // executeTransaction runs synchronously, so the note already exists when the toast
            // shows and the screen closes.
            saveNote(scannedText);
            Toast.makeText(this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void takePhoto() {
        // Every photo goes to the same cache file, so each new photo replaces the previous one.
        File dir = new File(getCacheDir(), "qr");
        dir.mkdirs();
        // The authority must match a FileProvider the app declares as the package name plus
        // .fileprovider; otherwise getUriForFile throws.
        photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(dir, "photo.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * When no app handles the intent, a toast is shown instead of a crash. photoUri stays set from
     * takePhoto even then.
     */
    private void startForResult(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.toast_no_app_for_picture), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker returns here and keeps whatever picture and text were shown
        // before.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TAKE_PHOTO) {
            showPicture(photoUri);
        } else if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
            showPicture(data.getData());
        }
    }

    private void showPicture(Uri uri) {
        Bitmap bitmap = loadBitmap(uri);
        // If the bitmap cannot be loaded, decoding is skipped and text stays null. That clears the
        // image and result and shows the not-found toast, just as for a picture without a QR code.
        // An empty decoded string is shown but cannot be saved.
        String text = bitmap == null ? null : decodeQrCode(bitmap);
        pictureView.setImageBitmap(bitmap);
        scannedText = text;
        saveButton.setEnabled(text != null && !text.isEmpty());
        if (text == null) {
            resultView.setText("");
            Toast.makeText(this, getResources().getString(R.string.toast_qr_code_not_found), Toast.LENGTH_SHORT).show();
        } else {
            resultView.setText(text);
        }
    }

    /** Big photos are read at a power-of-two fraction of their size, at most MAX_IMAGE_SIDE a side. */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // Doubles the sample until the longer side fits. For a 5000 by 3000 photo, 5000/1 and
            // 5000/2 are both over 2048, then 5000/4 = 1250, so the sample is 4 and the bitmap is
            // 1250 by 750. A failed bounds read leaves both sides at -1, so the sample stays 1.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIDE) {
                sample *= 2;
            }
            // A fresh Options object is needed because the first one has inJustDecodeBounds set,
            // which makes a decode return no bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    static String decodeQrCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 2048 by 2048 bitmap needs about 4.2 million ints, or 16 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are tried, and TRY_HARDER makes the search slower but more thorough. The
        // code's bytes are read as UTF-8.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** Saved like a speech note: the marked note is moved ahead so that it stays on top. */
    private void saveNote(final String text) {
        final SharedPreferences colorPrefs = getSharedPreferences("PREFS_COLORS", Context.MODE_PRIVATE);
        // The new note gets the saved default colour, or the second entry of arr_color_apply when
        // no default is saved, so that array needs at least two entries.
        final int[] colorValues = getResources().getIntArray(R.array.arr_color_apply);

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                long now = System.currentTimeMillis() / 1000;
                Note marked = realm.where(Note.class).equalTo("isMarked", true).findFirst();
                if (marked != null) {
                    // The marked note gets a date 5 seconds ahead of the new note, so a
                    // newest-first sort keeps it above: with now = 1000, the marked note gets 1005
                    // and the new note 1000. Dates are in seconds.
                    marked.setDate(now + 5);
                    realm.copyToRealmOrUpdate(marked);
                }

                Number maxId = realm.where(Note.class).max("id");
                Note note = new Note();
                // The new id is the highest existing id plus one, or 1 in an empty table. The max
                // is read inside the write transaction, so no other write can add a note between
                // the read and the insert.
                note.setId((maxId == null) ? 1 : maxId.intValue() + 1);
                note.setTitle("");
                note.setBody(text);
                note.setDate(now);
                // Calendar date 0 puts the note in the main list instead of on a day.
                note.setCalendarDate(0);
                note.setColor(colorPrefs.getInt("defaultColor", colorValues[1]));
                note.setWallpaperPath(colorPrefs.getString("defaultWallpaper", ""));
                note.setTrash(false);
                note.setMarked(false);
                note.setLabelIds(new RealmList<>());
                realm.copyToRealmOrUpdate(note);
            }
        });
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }
}
