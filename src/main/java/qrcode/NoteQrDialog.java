/*
 * Builds the QR image only once the sheet is created. onCreate inflates the layout, applies the
 * dark background, wires the close card, and then asks createQrBitmap to encode the text captured
 * by the constructor. The encoder's bit matrix is copied pixel by pixel into a bitmap for the
 * image view, and any encoding failure lands in onCreate's catch.
 */
package qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.belnedor.penta.pentanote.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Bottom sheet showing a note's text as a QR code (UTF-8, dark modules on white so that any
 * reader scans it). Dark mode only darkens the sheet around the code. Text too long for a QR code
 * gives a toast and closes the sheet.
 */
public class NoteQrDialog extends BottomSheetDialog {

    /**
     * Requested width and height in pixels; the encoder returns a matrix at least this large, and
     * bigger when the code needs more room.
     */
    private static final int QR_SIZE = 600;

    private final String text;
    private final boolean darkMode;

    public NoteQrDialog(Context context, String text, boolean darkMode) {
        super(context);
        this.text = text;
        this.darkMode = darkMode;
    }

    private Bitmap createQrBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The quiet zone is two QR modules on each side, counted in modules rather than pixels.
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        // Sizes are read back from the matrix instead of taken from QR_SIZE, since the two can
        // differ.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major fill: module (x, y) goes to index y * width + x, so in a 600-wide matrix
            // the point (5, 2) lands at 1205.
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_note_qr);
        LinearLayout layout = findViewById(R.id.layout_note_qr);
        ImageView qrImage = findViewById(R.id.imv_qr_code_note);
        CardView closeCard = findViewById(R.id.card_close_qr_code);
        if (darkMode)
            layout.setBackgroundColor(getContext().getResources().getColor(R.color.colorDarkQrBackground));
        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // WriterException covers text beyond a QR code's capacity and IllegalArgumentException
        // covers input the encoder refuses; in both cases nothing is set on the image view.
        try {
            qrImage.setImageBitmap(createQrBitmap());
        } catch (WriterException | IllegalArgumentException e) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_qr_code_failed),
                    Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
