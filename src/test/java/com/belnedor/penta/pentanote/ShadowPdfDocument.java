/*
 * Each startPage makes a fresh content buffer and a canvas writing into it, and points current at
 * that buffer. finishPage stores the page info and current's text side by side, so pages must be
 * finished one at a time, in the order they were started. writeTo then lays the stored pages out
 * as numbered PDF objects and tracks byte offsets for the cross-reference table.
 */
package com.belnedor.penta.pentanote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric has no PDF backend for android.graphics.pdf.PdfDocument (its native document is
 * never created). This shadow gives it one on the JVM: each page's canvas draws into a bitmap as
 * usual and also records its drawText calls, and writeTo writes a plain PDF whose pages hold that
 * text (Helvetica, at the drawn positions and sizes).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<String> contents = new ArrayList<>();
    /**
     * Buffer of the page started last; finishPage reads it.
     */
    private StringBuilder current;
    private boolean closed;

    /**
     * Empty so that no native document is created.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed)
            throw new IllegalStateException("document is closed!");
        final StringBuilder content = new StringBuilder();
        final int height = info.getPageHeight();
        current = content;
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Backslashes are escaped first; escaping parentheses first would get their new
                // backslashes doubled.
                String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
                // PDF text space has its origin at the bottom left, so y is flipped: baseline 100
                // on an 842-high page becomes 742. Locale.US keeps the decimal point a period.
                content.append(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                        paint.getTextSize(), x, height - y, escaped));
                super.drawText(text, x, y, paint);
            }
        };
        // Page's constructor is private, hence the reflective call.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
        contents.add(current.toString());
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /**
     * Empty so that no native cleanup runs for a document that never had a native part.
     */
    @Implementation
    protected void finalize() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Objects 1 to 3 are the catalog, page tree and font; page i is object 4 + 2i and its
        // content stream is 5 + 2i, so two pages give Kids [4 0 R 6 0 R].
        for (int i = 0; i < pages.size(); i++)
            kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = pages.get(i);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
                    + info.getPageHeight() + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            String stream = contents.get(i);
            // Length counts bytes in ISO-8859-1, the same encoding the file is written in.
            objects.add("<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                    + stream + "endstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each object's start byte is recorded before the object is appended, for its xref
            // entry.
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        // Entry 0 is the standard free head. Each in-use entry is exactly 20 bytes: a ten-digit
        // offset, the generation, n and a two-byte line end.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
