/*
 * The span covers a whole line. getLeadingMargin reserves the same fixed indent for every row,
 * while drawLeadingMargin paints the label only on the row where the span begins.
 */
package spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A numbered-list line: draws "number." in the leading margin of the line's first row, in the
 * given color, and indents the line by a fixed margin.
 */
public class NumberSpan implements LeadingMarginSpan {

    private static final int MARGIN_WIDTH = 72;

    private final int number;
    private final int color;

    public NumberSpan(int number, int color) {
        this.number = number;
        this.color = color;
    }

    public int getNumber() {
        return number;
    }

    public int getColor() {
        return color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return MARGIN_WIDTH;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end, boolean first,
                                  Layout layout) {
        // Wrapped rows of the same line also call in, with a start past the span start, so they
        // get the indent but no label; text that is not Spanned cannot be checked and is skipped.
        if (!(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) return;
        // The paint is shared with the line's own text, so its color and style are saved here and
        // restored after drawing.
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        String label = number + ".";
        float width = paint.measureText(label);
        // Left-to-right text draws from x, while right-to-left text ends at x; e.g. "3." measuring
        // 20 px at x = 500 starts at 480.
        canvas.drawText(label, dir > 0 ? x : x - width, baseline, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
