/*
 * Drives QRCodeActivity through its camera and image-picker paths with generated PNG pictures. A
 * decoded QR code must fill the result view and be saved as a note that closes the screen, while a
 * picture without a code must leave saving disabled and store nothing. The screens rule builds and
 * sets up a fresh activity when each test instance is constructed, and the Realm instance opened
 * alongside it is closed in tearDown.
 */
package com.belnedor.penta.pentanote.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.realm.Realm;
import model.Note;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();
    private final Realm realm = Realm.getDefaultInstance();
    /**
     * Built during field initialisation, after screens is assigned, so each test method gets its
     * own activity.
     */
    private final QRCodeActivity activity = screens.build(QRCodeActivity.class).setup().get();

    @After
    public void tearDown() {
        realm.close();
    }

    /** A photo: a QR code of the text (or none) on grey paper. */
    public static void writePicture(OutputStream out, String text) throws Exception {
        // A 400 by 400 code placed at 250,150 on 900 by 700 is centred: (900 - 400) / 2 = 250 and
        // (700 - 400) / 2 = 150, with grey around it.
        Bitmap bitmap = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++)
                for (int x = 0; x < 400; x++)
                    bitmap.setPixel(250 + x, 150 + y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed here, so callers hand over a stream they no longer use.
        out.close();
    }

    @Test
    public void takenPhotoIsReadFromTheFileTheCameraWrote() throws Exception {
        activity.findViewById(R.id.btn_take_photo_qr).performClick();
        // The click starts the camera for a result; its EXTRA_OUTPUT uri is where the activity
        // expects the photo.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(activity.getContentResolver().openOutputStream(output), "https://example.org/menu");

        // No data comes back, so the text can only come from reading the file at the uri the
        // activity named.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("https://example.org/menu", ((TextView) activity.findViewById(R.id.tv_qr_result)).getText().toString());
        activity.findViewById(R.id.btn_save_qr_note).performClick();
        Note note = realm.where(Note.class).findFirst();
        assertEquals("https://example.org/menu", note.getBody());
        // A calendarDate of 0 keeps the note on the main list.
        assertEquals(0, note.getCalendarDate());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureWithoutQrCodeSavesNothing() throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        writePicture(new FileOutputStream(file), null);
        activity.findViewById(R.id.btn_pick_image_qr).performClick();
        // The picker's result carries the picked file as its data uri, unlike the camera path.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(activity.getString(R.string.toast_qr_code_not_found), ShadowToast.getTextOfLatestToast());
        // With nothing decoded the save button stays disabled, so no note can be written.
        assertFalse(activity.findViewById(R.id.btn_save_qr_note).isEnabled());
        assertEquals(0, realm.where(Note.class).findAll().size());
    }
}
