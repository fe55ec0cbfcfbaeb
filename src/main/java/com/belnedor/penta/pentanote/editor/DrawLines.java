/*
 * Draws a ruled line under each text line of an editable text field when the isTextLine preference
 * is true; the preference is read again on every draw, so a change shows at the next redraw.
 */
package com.belnedor.penta.pentanote.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.belnedor.penta.pentanote.R;

public class DrawLines extends AppCompatEditText {
    private final Rect textBounds = new Rect();
    private SharedPreferences prefs;
    private final Paint linePaint = new Paint();

    public DrawLines(Context context, AttributeSet attrs) {
        super(context, attrs);

        prefs = context.getSharedPreferences("PREFS_TEXT_LINE", Context.MODE_PRIVATE);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setColor(context.getResources().getColor(R.color.colorDrawLine));
    }

    private void drawLines(Canvas canvas) {
        int baseLine = getLineBounds(0, textBounds);

        int linesCount = getVisibleLineCount();

        // Starts one pixel below the first line's baseline and steps down by the line height.
        for (int i = 0; i < linesCount; ++i) {
            canvas.drawLine(textBounds.left, baseLine + 1, textBounds.right,
                    baseLine + 1, linePaint);

            baseLine += getLineHeight();
        }
    }

    private int getVisibleLineCount() {
        // Rules fill the view even for short text and extend with the text when it has more lines:
        // height 600 and line height 50 give 12 rules, or 15 if the text has 15 lines.
        int visibleLine = this.getHeight() / getLineHeight();

        if (getLineCount() > visibleLine)
            return getLineCount();

        return visibleLine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (prefs.getBoolean("isTextLine", false))
            drawLines(canvas);
    }
}
