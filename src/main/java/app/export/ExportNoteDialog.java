/*
 * Bottom-sheet dialog that turns one note string into a PDF, a PNG image, shared text or a print
 * job, with one card per action. onCreate sets the layout, and bindCards routes each card's click
 * to onClick and requests storage permissions. The PDF and image paths wrap the text by measured
 * width, write a timestamped file into a pentanote folder under public Downloads, report the path
 * or the failure in a toast, and dismiss. Printing loads the text into a WebView and starts the
 * job from printContext once the page has loaded.
 */
package app.export;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.belnedor.penta.pentanote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportNoteDialog extends BottomSheetDialog implements View.OnClickListener {

    private String noteText;
    /**
     * The PRINT_SERVICE is looked up from this context, which is kept separate from the dialog's
     * own context.
     */
    private Context printContext;
    /** Held until the print job starts, so the page is not collected while it loads. */
    private WebView printWebView;

    public ExportNoteDialog(Context context, Context printContext ,String noteText) {
        super(context);
        this.noteText = noteText;
        this.printContext = printContext;
    }

    /**
     * Wraps the text by measured width, draws it on a white bitmap and saves it as a PNG. The wrap
     * limit is 1200 / 4 − 20 = 280 units of the scaled canvas.
     */
    private void exportImage() {
        Bitmap bitmap;
        // Scaling by 4 draws 12-unit text at 48 pixels. All coordinates below are in scaled units,
        // making the 1200-pixel-wide bitmap a 300-unit-wide canvas.
        float scaleFactor = 4;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);
        paint.setStyle(Paint.Style.FILL);

        // String.split drops trailing empty strings, so blank lines at the end of the note are not
        // drawn; blank lines elsewhere become empty lines.
        String[] paragraphs = noteText.split("\n");
        List<String> linesList = new ArrayList<>();

        for (String paragraph : paragraphs) {
            StringBuilder line = new StringBuilder();
            String[] words = paragraph.split("\\s+");
            for (String word : words) {
                // Because line already ends in a space, the measured string carries one extra
                // space, which makes wrapping slightly conservative.
                if (paint.measureText(line + " " + word) <= (1200 / scaleFactor - 20)) {
                    line.append(word).append(" ");
                } else {
                    linesList.add(line.toString().trim());
                    line = new StringBuilder(word + " ");
                }
            }
            // The last partial line of each paragraph is kept, so every paragraph starts on a new
            // line.
            linesList.add(line.toString().trim());
        }

        int x = 10, y = 50, lineSpacing = 30;
        // The canvas is 600 units high, or taller when the lines need more room.
        int height = Math.max(600, y + linesList.size() * lineSpacing);
        bitmap = Bitmap.createBitmap(1200, (int) (height * scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale(scaleFactor, scaleFactor);

        for (String line : linesList) {
            canvas.drawText(line, x, y, paint);
            y += lineSpacing;
        }

        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/pentanote");
        if (! path.exists()) {
            // If the folder cannot be made, the dialog stays open and only a failure toast is
            // shown.
            if (! path.mkdirs()) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_export_image_failed), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Names use whole seconds, so two exports in the same second share a name and the earlier
        // file is deleted first.
        long time = System.currentTimeMillis()/1000;
        File imageFile = new File(path, "pentanote_note_image_"+time+".png");
        if (imageFile.exists()) imageFile.delete();
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 , fos);
            fos.flush();
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_export_image_success) +imageFile.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_export_image_failed), Toast.LENGTH_SHORT).show();
        }
        // The dialog is dismissed whether the write succeeded or failed.
        dismiss();
    }

    /**
     * Hands the raw note to any app that accepts plain text through the system chooser, then
     * closes.
     */
    private void shareText() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, noteText);
        getContext().startActivity(Intent.createChooser(sendIntent,  getContext().getResources().getString(R.string.context_share)));
        dismiss();
    }

    /**
     * Lays the text out on 300 × 600 point pages with a 10-point margin, so lines can be up to 280
     * points wide.
     */
    private void exportPdf() {
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(300, 600, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);

        int pageMargin = 10;
        int lineHeight = 15;
        int maxLineWidth = pageInfo.getPageWidth() - pageMargin * 2;

        String[] lines = noteText.split("\n");
        int currentY = 0;
        List<String> pageLines = new ArrayList<>();

        for (String line : lines) {
            // Words are split on single spaces, and each built line keeps its trailing space.
            // Because lineBuilder already ends in a space, the measured width includes it.
            String[] words = line.split(" ");
            StringBuilder lineBuilder = new StringBuilder();
            for (String word : words) {
                if (paint.measureText(lineBuilder.toString() + word) > maxLineWidth) {
                    pageLines.add(lineBuilder.toString());
                    lineBuilder = new StringBuilder(word + " ");
                } else {
                    lineBuilder.append(word).append(" ");
                }
            }
            pageLines.add(lineBuilder.toString());
        }

        for (String text : pageLines) {
            // A new page starts once currentY passes 570. Baselines run 15, 30 … 585, so 39 lines
            // fit on a page.
            if (currentY + 2 * lineHeight > pageInfo.getPageHeight()) {
                document.finishPage(page);
                // getPages() lists finished pages, so after the first page its size is 1 and the
                // new page is numbered 2.
                pageInfo = new PdfDocument.PageInfo.Builder(300, 600, document.getPages().size() + 1).create();
                page = document.startPage(pageInfo);
                canvas = page.getCanvas();
                currentY = 0;
            }
            currentY += lineHeight;
            canvas.drawText(text, pageMargin, currentY, paint);
        }

        document.finishPage(page);
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/pentanote");
        if (! path.exists()) {
            if (! path.mkdirs()) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_export_pdf_failed), Toast.LENGTH_SHORT).show();
                // The document is closed on this early return as well as after writing.
                document.close();
                return;
            }
        }
        long time = System.currentTimeMillis()/1000;
        File pdfFile = new File(path, "pentanote_note_pdf_"+time+".pdf");
        if (pdfFile.exists()) pdfFile.delete();
        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
            document.writeTo(fos);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_export_pdf_success) +pdfFile.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_export_pdf_failed), Toast.LENGTH_SHORT).show();
        }

        document.close();
        dismiss();
    }

    /**
     * Wires the four cards to onClick and then asks for storage access, so the request runs every
     * time the dialog is created.
     */
    private void bindCards() {
        CardView cardViewPDF = findViewById(R.id.card_export_pdf);
        CardView cardViewImage = findViewById(R.id.card_export_image);
        CardView cardViewText = findViewById(R.id.card_export_text);
        CardView cardViewPrint = findViewById(R.id.card_printer);

        cardViewPDF.setOnClickListener(this);
        cardViewImage.setOnClickListener(this);
        cardViewText.setOnClickListener(this);
        cardViewPrint.setOnClickListener(this);

        requestStoragePermissions();
    }

    private void printNote() {
        WebView webView = new WebView(getContext());
        printWebView = webView;
        // The job is started once the page has loaded; an adapter made before that prints a blank page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // PrintManager comes from printContext rather than the dialog's context. Default
                // attributes leave page settings to the print dialog.
                PrintManager printManager = (PrintManager) printContext.getSystemService(Context.PRINT_SERVICE);
                String jobName = "PentaNote";
                android.print.PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
                printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                // The sheet closes only after the job has been handed to the print framework.
                dismiss();
            }
        });
        webView.loadData(noteText, "text/plain", "UTF-8");
    }

    /**
     * Asks for read and write storage access through Dexter. When a rationale is due, the request
     * simply continues without showing one.
     */
    private void requestStoragePermissions() {
        Dexter
                .withContext(getContext())
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // The toast shows only for a permanent denial below Android 11 (API level
                        // R); grants and other denials pass silently.
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            Toast.makeText(getContext(), "You have to give permission to perform export",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.card_export_pdf:
                exportPdf();
                break;
            case R.id.card_export_image:
                exportImage();
                break;
            case R.id.card_export_text:
                shareText();
                break;
            case R.id.card_printer:
                printNote();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindCards, because it looks up the cards with findViewById
        // and would get null otherwise.
        setContentView(R.layout.export_note_dialog);
        bindCards();
    }
}
