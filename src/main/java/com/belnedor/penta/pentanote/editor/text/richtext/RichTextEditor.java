/*
 * Turns an emoji-capable EditText into a rich text editor by placing spans on its Editable:
 * character spans for styles, colors, size and links, and paragraph spans for alignment, bullets,
 * numbers and quotes. With a collapsed caret the style setters store a pending value that
 * onTextChanged applies to typed text; with a selection they set spans at once, splitting spans
 * that reach past it. Paragraph spans are anchored on a leading zero-width space, and Enter
 * continues or ends lists. After enableFormatting, selection changes are reported to a
 * TextFormatListener; refused actions warn a TextWarningListener, which must be set first.
 */
package com.belnedor.penta.pentanote.editor.text.richtext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.Toast;

import spans.LinkSpan;
import spans.NumberSpan;
import spans.QuoteSpan;

import com.belnedor.penta.pentanote.R;
import com.vanniktech.emoji.EmojiEditText;

/**
 * Only the two-argument constructor exists, so instances come from layout inflation or a direct
 * (context, attrs) call, and each instance installs the backspace watcher there. Positions
 * throughout are character offsets into getText(), and a line runs from just after a newline, or
 * offset 0, up to but not including the next newline, or the text end.
 */
public class RichTextEditor extends EmojiEditText {

    /**
     * Gives [start, end) exactly one text color while keeping other colors outside it. Each
     * overlapping span is removed and its parts before start and after end are re-created in the
     * old color. Example: red over 2..10, recolor 4..6 blue, gives red 2..4, blue 4..6, red 6..10.
     * A new span object is built for each part because a ForegroundColorSpan's color is fixed when
     * it is constructed.
     */
    private void setForegroundColorRange(Editable editable, int start, int end, int color) {
        ForegroundColorSpan[] oldSpans = editable.getSpans(start, end, ForegroundColorSpan.class);

        for (ForegroundColorSpan span : oldSpans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            editable.removeSpan(span);
            if (spanStart < start) {
                editable.setSpan(new ForegroundColorSpan(span.getForegroundColor()), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                editable.setSpan(new ForegroundColorSpan(span.getForegroundColor()), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        editable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Rebuilds the bullet and number spans of every line touched by [start, end) so their markers
     * take the color of the line's text. Lines without a list span are left alone, and a rebuilt
     * number span keeps its number.
     */
    private void refreshListColors(Editable editable, int start, int end) {
        // Start of the line holding start: searching from start - 1 finds the newline before it.
        // Example: for text ab + newline + cd and start 4, the newline at offset 2 is found, so
        // the line starts at 3; with start 0 the search gives -1 and the line starts at 0.
        int lineStart = editable.toString().lastIndexOf('\n', start - 1) + 1;
        int lastLineEnd = editable.toString().indexOf('\n', end);
        if (lastLineEnd == -1) lastLineEnd = editable.length();
        // The <= test lets the loop handle the last line even when it is empty at the text end;
        // each pass moves lineStart one past the newline it found, so it passes lastLineEnd after
        // the final line.
        while (lineStart <= lastLineEnd) {
            int lineEnd = editable.toString().indexOf('\n', lineStart);
            if (lineEnd == -1) lineEnd = editable.length();
            int lineColor = Color.BLACK;
            // Offset lineStart holds the zero-width marker of a list line, so the color is sampled
            // at the first real character after it; with no color span there the marker becomes
            // black.
            int contentStart = lineStart + 1;
            ForegroundColorSpan[] colorSpans = editable.getSpans(contentStart, contentStart + 1, ForegroundColorSpan.class);
            if (colorSpans.length > 0) {
                lineColor = colorSpans[0].getForegroundColor();
            }
            BulletSpan[] oldBullets = editable.getSpans(lineStart, lineEnd, BulletSpan.class);
            if (oldBullets.length > 0) {
                for (BulletSpan span : oldBullets) editable.removeSpan(span);
                editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, lineColor, BULLET_RADIUS), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            NumberSpan[] oldNumbers = editable.getSpans(lineStart, lineEnd, NumberSpan.class);
            if (oldNumbers.length > 0) {
                // If several number spans sit on the line, the number of the last one returned is
                // kept; 1 is only a starting value, since this branch runs with at least one span.
                int num = 1;
                for (NumberSpan span : oldNumbers) {
                    num = span.getNumber();
                    editable.removeSpan(span);
                }
                editable.setSpan(new NumberSpan(num, lineColor), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            lineStart = lineEnd + 1;
        }
    }

    // Removes the link spans in the given range.
    private void removeLinkSpans(Editable editable, int start, int end) {
        LinkSpan[] linkSpans = editable.getSpans(start, end, LinkSpan.class);
        if (linkSpans.length > 0) {
            for (LinkSpan span : linkSpans) editable.removeSpan(span);
        }
    }

    /**
     * Shared by alignCenter, alignNormal and alignOpposite. It widens the selection to whole
     * lines, refuses center or opposite alignment on a bullet, number or quote line, then replaces
     * the AlignmentSpan of each covered line. A caret on one line keeps its offset, and an empty
     * line first gets a zero-width space so the span has a character to anchor on. Normal
     * alignment is never refused.
     */
    private void setParagraphAlignment(Layout.Alignment alignment) {
        Editable editable = getText();
        if (editable == null) return;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        // getSelectionStart and getSelectionEnd return -1 when the view has no selection; that
        // case is reported with a short toast rather than through the warning listener.
        if (start < 0 || end < 0) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_select_text_alignment), Toast.LENGTH_SHORT).show();
            return;
        }
        int startLine = editable.toString().lastIndexOf('\n', start - 1) + 1;
        int endLine = editable.toString().indexOf('\n', end);
        if (endLine == -1) endLine = editable.length();
        // These checks call warningListener without a null test, so
        // setOnTextWarningMessageListener must have been called before center or opposite
        // alignment is requested on a list or quote line. The helpers examine the line found from
        // startLine.
        if (hasBulletInLine(editable, startLine, endLine) && (alignment == Layout.Alignment.ALIGN_CENTER || alignment == Layout.Alignment.ALIGN_OPPOSITE)) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_remove_bullet_alignment));
            return;
        }
        if (hasNumberInLine(editable, startLine, endLine) && (alignment == Layout.Alignment.ALIGN_CENTER || alignment == Layout.Alignment.ALIGN_OPPOSITE)) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_remove_number_alignment));
            return;
        }
        if (hasQuoteInLine(editable, startLine, endLine) && (alignment == Layout.Alignment.ALIGN_CENTER || alignment == Layout.Alignment.ALIGN_OPPOSITE)) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_remove_quote_alignment));
            return;
        }
        boolean multiLine = (start != end) && (startLine != editable.toString().lastIndexOf('\n', end - 1) + 1);
        if (multiLine) {
            int currentLineStart = startLine;
            // Each line gets its own span after any older AlignmentSpan found on it is removed;
            // the loop ends once currentLineStart moves past endLine.
            while (currentLineStart <= endLine) {
                int currentLineEnd = editable.toString().indexOf('\n', currentLineStart);
                if (currentLineEnd == -1) currentLineEnd = editable.length();
                AlignmentSpan[] oldAligns = editable.getSpans(currentLineStart, currentLineEnd, AlignmentSpan.class);
                for (AlignmentSpan a : oldAligns) editable.removeSpan(a);
                editable.setSpan(new AlignmentSpan.Standard(alignment), currentLineStart, currentLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentLineStart = currentLineEnd + 1;
            }
            setSelection(start, end);
        } else {
            // startLine equals endLine only when the line has no characters. The marker inserted
            // there gives the span one character, and endLine moves past it.
            boolean isEmpty = (startLine == endLine);
            if (isEmpty) {
                editable.insert(startLine, EMPTY_SPACE);
                endLine += 1;
            }

            AlignmentSpan[] oldAligns = editable.getSpans(startLine, endLine, AlignmentSpan.class);
            for (AlignmentSpan a : oldAligns) editable.removeSpan(a);
            editable.setSpan(new AlignmentSpan.Standard(alignment), startLine, endLine, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            // adjustSelection returns the caret clamped to endLine, except that a caret at the
            // start of a one-character line is placed after that character, so after inserting a
            // marker the caret sits past it.
            int newStart = adjustSelection(start, startLine, endLine);
            setSelection(newStart);
        }

    }

    // Zero-width space that anchors paragraph spans on otherwise empty lines.
    private static final String EMPTY_SPACE = "\u200B";
    /**
     * Codes returned by getAlignmentInRange; the list, quote and newline helpers compare against
     * them to refuse or carry centered and opposite lines.
     */
    private int alignNormalType = 0;
    private int alignCenterType = 1;
    private int alignOppositeType = 2;
    /**
     * Gap and radius passed to every BulletSpan this class creates, so rebuilt bullets look the
     * same as new ones.
     */
    private static final int BULLET_GAP_WIDTH = 40;
    private static final int BULLET_RADIUS = 8;
    /**
     * Set through setOnTextWarningMessageListener and called without a null check wherever an
     * action is refused, so it must be set before those actions run.
     */
    private TextWarningListener warningListener;
    /**
     * Public and false at construction: until enableFormatting sets it, onSelectionChanged reports
     * nothing and onTextChanged applies no pending styles, alignment or list continuation. Nothing
     * in this class sets it back to false.
     */
    public boolean formatEnabled = false;

    /**
     * Formatting for text typed at a collapsed caret, set by the style methods when start equals
     * end and applied by onTextChanged to each insertion; the values stay until set again. For the
     * three ints 0 means unset: onTextChanged skips them and the range queries report them for a
     * caret, so a color value of 0 behaves as no color.
     */
    private boolean pendingBold = false;
    private boolean pendingItalic = false;
    private boolean pendingUnderline = false;
    private boolean pendingStrikethrough = false;
    private int pendingForegroundColor = 0;
    private int pendingBackgroundColor = 0;
    private int pendingTextSize = 0;

    public void enableFormatting() {
        formatEnabled = true;
    }

    /**
     * Reports whether the line containing offset start holds a BulletSpan; callers pass a line
     * start.
     */
    private boolean hasBulletInLine(Editable editable, int start, int end) {
        int lineStart = editable.toString().lastIndexOf('\n', start) + 1;
        int lineEnd = editable.toString().indexOf('\n', lineStart);
        if (lineEnd == -1) lineEnd = editable.length();
        BulletSpan[] bullets = editable.getSpans(lineStart, lineEnd, BulletSpan.class);
        return bullets.length > 0;
    }

    /**
     * Same line lookup as hasBulletInLine, for NumberSpan.
     */
    private boolean hasNumberInLine(Editable editable, int start, int end) {
        int lineStart = editable.toString().lastIndexOf('\n', start) + 1;
        int lineEnd = editable.toString().indexOf('\n', lineStart);
        if (lineEnd == -1) lineEnd = editable.length();
        NumberSpan[] numbers = editable.getSpans(lineStart, lineEnd, NumberSpan.class);
        return numbers.length > 0;
    }

    /**
     * Same line lookup as hasBulletInLine, for QuoteSpan.
     */
    private boolean hasQuoteInLine(Editable editable, int start, int end) {
        int lineStart = editable.toString().lastIndexOf('\n', start) + 1;
        int lineEnd = editable.toString().indexOf('\n', lineStart);
        if (lineEnd == -1) lineEnd = editable.length();
        QuoteSpan[] quotes = editable.getSpans(lineStart, lineEnd, QuoteSpan.class);
        return quotes.length > 0;
    }

    /**
     * Reports a color only when every character in the range is covered by a color span; otherwise
     * it returns the pending color. With several colors, the first span returned by getSpans
     * decides. The end test is exclusive, so a span ending exactly at i does not cover i.
     */
    private int getSpanForegroundColor(Editable editable, int start, int end) {
        if (start == end) return pendingForegroundColor;
        ForegroundColorSpan[] spans = editable.getSpans(start, end, ForegroundColorSpan.class);
        // Each offset must lie inside some span, meaning spanStart <= i and spanEnd > i. Example:
        // with one red span 0..3, the range 0..3 gives red and 0..4 gives the pending color,
        // because offset 3 is uncovered.
        for (int i = start; i < end; i++) {
            boolean hasColor = false;
            for (ForegroundColorSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                if (spanStart <= i && spanEnd > i) {
                    hasColor = true;
                    break;
                }
            }
            if (!hasColor) return pendingForegroundColor;
        }
        return spans.length > 0 ? spans[0].getForegroundColor() : pendingForegroundColor;
    }

    /**
     * Reports the size in the range the same way getSpanForegroundColor reports color: the pending
     * size for a caret or any uncovered offset, otherwise the first AbsoluteSizeSpan's size. Spans
     * created by this class use the dip flag, so those values are density-independent pixels.
     */
    private int getSpanTextSize(Editable editable, int start, int end) {
        if (start == end) return pendingTextSize;
        AbsoluteSizeSpan[] spans = editable.getSpans(start, end, AbsoluteSizeSpan.class);
        for (int i = start; i < end; i++) {
            boolean hasSize = false;
            for (AbsoluteSizeSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                if (spanStart <= i && spanEnd > i) {
                    hasSize = true;
                    break;
                }
            }
            if (!hasSize) return pendingTextSize;
        }
        return spans.length > 0 ? spans[0].getSize() : pendingTextSize;
    }

    /**
     * True only when every offset of a non-empty range is inside some LinkSpan. A collapsed caret
     * always reports false because there is no pending link state.
     */
    private boolean isLinkInRange(Editable editable, int start, int end) {
        if (start == end) return false;
        LinkSpan[] spans = editable.getSpans(start, end, LinkSpan.class);
        for (int i = start; i < end; i++) {
            boolean hasLink = false;
            for (LinkSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                if (spanStart <= i && spanEnd > i) {
                    hasLink = true;
                    break;
                }
            }
            if (!hasLink) return false;
        }
        return true;
    }

    /**
     * Same coverage test for UnderlineSpan; a collapsed caret reports pendingUnderline.
     */
    private boolean isUnderlineInRange(Editable editable, int start, int end) {
        if (start == end) return pendingUnderline;
        UnderlineSpan[] spans = editable.getSpans(start, end, UnderlineSpan.class);
        for (int i = start; i < end; i++) {
            boolean hasUnderline = false;
            for (UnderlineSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                if (spanStart <= i && spanEnd > i) {
                    hasUnderline = true;
                    break;
                }
            }
            if (!hasUnderline) return false;
        }
        return true;
    }

    /**
     * Picks the marker color for a new bullet at cursor, a line start: the previous line's bullet
     * color if it has one, else the pending text color, else black. Searching from cursor - 2
     * skips the newline at cursor - 1. Example: for ab + newline + cd and cursor 3, the search
     * from 1 finds nothing, so the previous line is 0..2. An empty previous line or cursor 0 uses
     * the fallback.
     */
    private int getBulletColorAt(Editable editable, int cursor) {
        if (cursor <= 0) return pendingForegroundColor != 0 ? pendingForegroundColor : Color.BLACK;
        int prevLineStart = editable.toString().lastIndexOf('\n', cursor - 2) + 1;
        int prevLineEnd = editable.toString().indexOf('\n', prevLineStart);
        if (prevLineEnd == -1) prevLineEnd = editable.length();
        String lineText = editable.subSequence(prevLineStart, prevLineEnd).toString();
        if (lineText.isEmpty()) return pendingForegroundColor != 0 ? pendingForegroundColor : Color.BLACK;
        BulletSpan[] spans = editable.getSpans(prevLineStart, prevLineEnd, BulletSpan.class);
        if (spans.length > 0) return spans[0].getColor();
        return pendingForegroundColor != 0 ? pendingForegroundColor : Color.BLACK;
    }

    /**
     * Maps the first AlignmentSpan found in the range to its code; spans are checked in getSpans
     * order and the loop returns on the first one with one of the three alignments. No span means
     * normal.
     */
    private int getAlignmentInRange(Editable editable, int start, int end) {
        AlignmentSpan[] spans = editable.getSpans(start, end, AlignmentSpan.class);
        if (spans.length > 0) {
            for (AlignmentSpan span : spans) {
                if (span.getAlignment() == Layout.Alignment.ALIGN_NORMAL) return alignNormalType;
                if (span.getAlignment() == Layout.Alignment.ALIGN_CENTER) return alignCenterType;
                if (span.getAlignment() == Layout.Alignment.ALIGN_OPPOSITE) return alignOppositeType;
            }
        }
        return alignNormalType;
    }

    private static int adjustSelection(int currentSelection, int lineStart, int lineEnd) {
        int relativePosition = currentSelection - lineStart;
        if (relativePosition == 0 && lineStart == lineEnd - 1) {
            return lineEnd;
        } else {
            return Math.min(lineStart + relativePosition, lineEnd);
        }
    }

    /**
     * Same lookup as getBulletColorAt, reading the previous line's NumberSpan color instead.
     */
    private int getNumberColorAt(Editable editable, int cursor) {
        if (cursor <= 0) return pendingForegroundColor != 0 ? pendingForegroundColor : Color.BLACK;
        int prevLineStart = editable.toString().lastIndexOf('\n', cursor - 2) + 1;
        int prevLineEnd = editable.toString().indexOf('\n', prevLineStart);

        if (prevLineEnd == -1) prevLineEnd = editable.length();
        String lineText = editable.subSequence(prevLineStart, prevLineEnd).toString();
        if (lineText.isEmpty()) {
            return pendingForegroundColor != 0 ? pendingForegroundColor : Color.BLACK;
        }
        NumberSpan[] spans = editable.getSpans(prevLineStart, prevLineEnd, NumberSpan.class);
        if (spans.length > 0) {
            return spans[0].getColor();
        }
        return pendingForegroundColor != 0 ? pendingForegroundColor : Color.BLACK;
    }

    /**
     * Returns the number after the previous line's number, or 1. applyNumberList passes the
     * previous line's start as cursor, so the query covers that line up to its newline at
     * lineStart - 1. Example: if the line above shows 3, the new line gets 4; on the first line
     * lineStart is 0 and the result is 1.
     */
    private int getNumberIndexBefore(Editable editable, int lineStart, int cursor) {
        if (lineStart > 0) {
            NumberSpan[] prevNumbers = editable.getSpans(cursor, lineStart - 1, NumberSpan.class);
            if (prevNumbers.length > 0) {
                return prevNumbers[0].getNumber() + 1;
            }
        }
        return 1;
    }

    /**
     * Carries a centered or opposite alignment onto text inserted at a line end; onTextChanged
     * calls it after each growing change. Nothing happens when the insertion ends before the line
     * end or when the line is normally aligned.
     */
    private void applyAlignmentOnNewline(Editable editable, int start, int count) {
        int end = start + count;
        int lineStart = editable.toString().lastIndexOf('\n', end - 1) + 1;
        int lineEnd = editable.toString().indexOf('\n', lineStart);
        if (lineEnd == -1) lineEnd = editable.length();
        if (end != lineEnd) return;
        // Detects Enter at a line end: the insertion ends right after a newline, at the start of
        // an empty line, and the lookup then moves to the line above. Example: typing Enter after
        // ab gives start 2, count 1, end 3; the new line is 3..3, so lineStart becomes 0 and
        // lineEnd 2.
        boolean isEmpty = (lineStart == lineEnd && end == lineStart && editable.charAt(end - 1) == '\n');
        if (isEmpty) {
            lineStart = editable.toString().lastIndexOf('\n', end - 2) + 1;
            lineEnd--;
        }
        int align = getAlignmentInRange(editable, lineStart, lineEnd);
        if (align == alignNormalType) return;
        Layout.Alignment alignment = align == alignCenterType ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_OPPOSITE;
        AlignmentSpan alignSpan = new AlignmentSpan.Standard(alignment);
        // For Enter, a zero-width space goes after the newline so the new empty line has a
        // character, and lineEnd moves past the newline and that character. Continuing the
        // example, the marker goes in at 3, lineEnd becomes 4, and the span set next runs 0..4,
        // across the aligned line and the new one, with the caret placed at 4.
        if (isEmpty) {
            editable.insert(lineEnd + 1, EMPTY_SPACE);
            lineEnd += 2;
        }
        editable.setSpan(alignSpan, lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(lineEnd);
    }

    /**
     * Runs from beforeTextChanged, before the deletion is applied, and looks at the caret's line.
     * If it holds a bullet, number or quote span and nothing but the zero-width marker, the span
     * is removed, so deleting the marker also leaves the list. Only the first matching kind, in
     * the order bullet, number, quote, is handled. String.trim strips only characters up to
     * U+0020, so the marker survives it while surrounding spaces do not.
     */
    private void handleBackspaceOnMarker() {
        int cursorPos = getSelectionStart();
        Editable editable = getText();
        if (editable == null || cursorPos == 0) return;
        // These bounds are the line holding the caret: searching from cursorPos - 1 finds the
        // newline before the caret, and the next newline at or after the caret ends the line.
        int prevLineStart = editable.toString().lastIndexOf('\n', cursorPos - 1) + 1;
        int prevLineEnd = editable.toString().indexOf('\n', cursorPos);
        if (prevLineEnd == -1) prevLineEnd = editable.length();
        BulletSpan[] bullets = editable.getSpans(prevLineStart, prevLineEnd, BulletSpan.class);
        if (bullets.length > 0 && editable.subSequence(prevLineStart, prevLineEnd).toString().trim().equals(EMPTY_SPACE)) {
            for (BulletSpan span : bullets) editable.removeSpan(span);
        } else {
            NumberSpan[] numbers = editable.getSpans(prevLineStart, prevLineEnd, NumberSpan.class);
            if (numbers.length > 0 && editable.subSequence(prevLineStart, prevLineEnd).toString().trim().equals(EMPTY_SPACE)) {
                for (NumberSpan span : numbers) editable.removeSpan(span);
                // For a line that holds only the marker and its newline, prevLineStart + 2 is the
                // start of the following line, so the numbers below restart at 1.
                renumberFrom(editable, prevLineStart + 2, 1);
            } else {
                QuoteSpan[] quotes = editable.getSpans(prevLineStart, prevLineEnd, QuoteSpan.class);
                if (quotes.length > 0 && editable.subSequence(prevLineStart, prevLineEnd).toString().trim().equals(EMPTY_SPACE)) {
                    for (QuoteSpan span : quotes) editable.removeSpan(span);
                }
            }
        }
    }

    /**
     * Handles Enter on a bulleted line; updateListSpansOnInsert passes lineEnd one past the typed
     * newline. A blank line, empty or only the marker, loses its bullet, and a marker line also
     * has the marker and the newline deleted, ending the list there. Otherwise the bullet is
     * re-set over the line including its newline, the new line below gets a marker and a bullet in
     * the same color, and the caret goes after that marker.
     */
    private void toggleBulletLine(Editable editable, int lineStart, int lineEnd) {
        String lineText = editable.subSequence(lineStart, lineEnd).toString().trim();
        BulletSpan[] spans = editable.getSpans(lineStart, lineEnd, BulletSpan.class);
        boolean hasSpans = spans.length > 0;
        boolean blankLine = lineText.equals(EMPTY_SPACE) || lineText.isEmpty();
        if (blankLine) {
            for (BulletSpan span : spans) editable.removeSpan(span);
            if (!lineText.isEmpty()) {
                editable.delete(lineStart, lineEnd);
            }
        } else {
            int lineColor = Color.BLACK;
            if (hasSpans) {
                for (BulletSpan span : spans) {
                    lineColor = span.getColor();
                    editable.removeSpan(span);
                }
                editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, lineColor, BULLET_RADIUS), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            editable.insert(lineEnd, EMPTY_SPACE);
            // Searching back from lineEnd, which now holds the new marker, finds the typed newline
            // at lineEnd - 1, so newLineStart equals lineEnd.
            int newLineStart = editable.toString().lastIndexOf('\n', lineEnd) + 1;
            int newLineEnd = editable.toString().indexOf('\n', newLineStart);
            if (newLineEnd == -1) newLineEnd = editable.length();
            BulletSpan[] oldBullets = editable.getSpans(newLineStart, newLineEnd, BulletSpan.class);
            if (oldBullets.length > 0) {
                for (BulletSpan span : oldBullets) editable.removeSpan(span);
            }
            editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, lineColor, BULLET_RADIUS), newLineStart, newLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(lineEnd + 1);
        }
    }

    private void toggleNumberLine(Editable editable, int lineStart, int lineEnd) {
        String lineText = editable.subSequence(lineStart, lineEnd).toString().trim();
        NumberSpan[] spans = editable.getSpans(lineStart, lineEnd, NumberSpan.class);
        boolean hasSpans = spans.length > 0;
        boolean blankLine = lineText.equals(EMPTY_SPACE) || lineText.isEmpty();
        if (blankLine) {
            for (NumberSpan span : spans) editable.removeSpan(span);
            if (!lineText.isEmpty()) {
                editable.delete(lineStart, lineEnd);
            }
            renumberFrom(editable, lineStart + 1, 1);
        } else {
            int num = 0;
            int lineColor = Color.BLACK;
            if (hasSpans) {
                for (NumberSpan span : spans) {
                    num = span.getNumber();
                    lineColor = span.getColor();
                    editable.removeSpan(span);
                }
                editable.setSpan(new NumberSpan(num, lineColor), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            editable.insert(lineEnd, EMPTY_SPACE);
            int newLineStart = editable.toString().lastIndexOf('\n', lineEnd) + 1;
            int newLineEnd = editable.toString().indexOf('\n', newLineStart);
            if (newLineEnd == -1) newLineEnd = editable.length();
            NumberSpan[] oldNumbers = editable.getSpans(newLineStart, newLineEnd, NumberSpan.class);
            if (oldNumbers.length > 0) {
                for (NumberSpan span : oldNumbers) editable.removeSpan(span);
            }
            editable.setSpan(new NumberSpan(num + 1, lineColor), newLineStart, newLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(lineEnd + 1);
            // newLineEnd + 1 is the first line below the new one; it continues at num + 2.
            renumberFrom(editable, newLineEnd + 1, num + 2);
        }
    }

    /**
     * Quote counterpart of toggleBulletLine with no color or number to carry: a blank quote line
     * loses its span, a marker line also its marker and newline; otherwise the line is re-quoted
     * including its newline and the new line below gets a marker and a quote, with the caret after
     * the marker.
     */
    private void toggleQuoteLine(Editable editable, int lineStart, int lineEnd) {
        String lineText = editable.subSequence(lineStart, lineEnd).toString().trim();
        QuoteSpan[] spans = editable.getSpans(lineStart, lineEnd, QuoteSpan.class);
        boolean hasSpans = spans.length > 0;
        boolean blankLine = lineText.equals(EMPTY_SPACE) || lineText.isEmpty();
        if (blankLine) {
            for (QuoteSpan span : spans) editable.removeSpan(span);
            if (!lineText.isEmpty()) {
                editable.delete(lineStart, lineEnd);
            }
        } else {
            if (hasSpans) {
                for (QuoteSpan span : spans) editable.removeSpan(span);
                editable.setSpan(new QuoteSpan(), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            editable.insert(lineEnd, EMPTY_SPACE);
            int newLineStart = editable.toString().lastIndexOf('\n', lineEnd) + 1;
            int newLineEnd = editable.toString().indexOf('\n', newLineStart);
            if (newLineEnd == -1) newLineEnd = editable.length();
            QuoteSpan[] oldQuotes = editable.getSpans(newLineStart, newLineEnd, QuoteSpan.class);
            if (oldQuotes.length > 0) {
                for (QuoteSpan span : oldQuotes) editable.removeSpan(span);
            }
            editable.setSpan(new QuoteSpan(), newLineStart, newLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(lineEnd + 1);
        }
    }

    /**
     * Keeps list and quote lines consistent after each growing change. The line at the insertion
     * end is examined, or the line above when the insertion is Enter at a line end. Bullets are
     * checked first, then numbers, then quotes, and only the first kind found is handled: Enter
     * goes to the matching toggle method, any other insertion to the matching continue method,
     * which re-anchors marker and span.
     */
    private void updateListSpansOnInsert(Editable editable, int start, int count) {
        int end = start + count;
        int lineStart = editable.toString().lastIndexOf('\n', end - 1) + 1;
        int lineEnd = editable.toString().indexOf('\n', lineStart);
        if (lineEnd == -1) lineEnd = editable.length();
        // Same Enter test as applyAlignmentOnNewline. lineEnd-- then lands on the typed newline,
        // the end of the line above, and the toggle methods receive lineEnd + 1 to include it.
        boolean isEnter = (lineStart == lineEnd && end == lineStart && editable.charAt(end - 1) == '\n');
        if (isEnter) {
            lineStart = editable.toString().lastIndexOf('\n', end - 2) + 1;
            lineEnd--;
        }
        BulletSpan[] bullets = editable.getSpans(lineStart, lineEnd, BulletSpan.class);
        if (bullets.length > 0) {
            if (isEnter) {
                toggleBulletLine(editable, lineStart, lineEnd + 1);
            } else {
                continueBullet(editable, end, lineStart, lineEnd, bullets);
            }
            return;
        }
        NumberSpan[] numbers = editable.getSpans(lineStart, lineEnd, NumberSpan.class);
        if (numbers.length > 0) {
            if (isEnter) {
                toggleNumberLine(editable, lineStart, lineEnd + 1);
            } else {
                continueNumber(editable, end, lineStart, lineEnd, numbers);
            }
            return;
        }
        QuoteSpan[] quotes = editable.getSpans(lineStart, lineEnd, QuoteSpan.class);
        if (quotes.length > 0) {
            if (isEnter) {
                toggleQuoteLine(editable, lineStart, lineEnd + 1);
            } else {
                continueQuote(editable, end, lineStart, lineEnd, quotes);
            }
        }
    }

    /**
     * Applies a pending background color to typed text in [start, end). The query is widened by
     * one on each side so spans that end at start or begin at end are found too. When every span
     * found has this color, one span covers their union; example: yellow over 0..5, typing one
     * character at 5 gives a single yellow span 0..6. If any span found has another color, the new
     * span covers only [start, end).
     */
    private void setBackgroundColorSpan(Editable editable, int start, int end, int color) {
        BackgroundColorSpan[] oldSpans = editable.getSpans(start - 1, end + 1, BackgroundColorSpan.class);
        int mergedStart = start;
        int mergedEnd = end;
        boolean sameColor = true;
        for (BackgroundColorSpan span : oldSpans) {
            if (span.getBackgroundColor() == color) {
                mergedStart = Math.min(mergedStart, editable.getSpanStart(span));
                mergedEnd = Math.max(mergedEnd, editable.getSpanEnd(span));
                editable.removeSpan(span);
            } else {
                sameColor = false;
            }
        }
        if (sameColor) {
            editable.setSpan(new BackgroundColorSpan(color), mergedStart, mergedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            editable.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Re-anchors a bullet after a non-Enter insertion on a bulleted line. When the caret sits at a
     * line start right after a newline, as after Enter typed inside a bulleted line, the line
     * above gets a bullet over its own extent, in the color of its old bullet or black. The
     * current line then loses its old bullets, gets a marker if it lacks one, and receives one
     * bullet in the color of the last old bullet.
     */
    private void continueBullet(Editable editable, int cursor, int lineStart, int lineEnd, BulletSpan[] oldBullets) {
        int lineColor = Color.BLACK;
        if (cursor == lineStart && editable.charAt(cursor - 1) == '\n') {
            int prevLineStart = editable.toString().lastIndexOf('\n', cursor - 2) + 1;
            int prevLineEnd = editable.toString().indexOf('\n', prevLineStart);
            if (prevLineEnd == -1) prevLineEnd = editable.length();
            BulletSpan[] prevBullets = editable.getSpans(prevLineStart, prevLineEnd, BulletSpan.class);
            int prevColor = Color.BLACK;
            if (prevBullets.length > 0) {
                for (BulletSpan span : prevBullets) {
                    prevColor = span.getColor();
                    editable.removeSpan(span);
                }
            }
            editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, prevColor, BULLET_RADIUS), prevLineStart, prevLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (BulletSpan span : oldBullets) {
            lineColor = span.getColor();
            editable.removeSpan(span);
        }
        // Checked by character so a line that already starts with the marker gets no second one;
        // lineEnd grows by the inserted character so the span still reaches the line end.
        if (editable.charAt(lineStart) != EMPTY_SPACE.charAt(0)) {
            editable.insert(lineStart, EMPTY_SPACE);
            lineEnd += 1;
        }
        editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, lineColor, BULLET_RADIUS), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Typed-text counterpart of setForegroundColorRange, used for the pending color; it merges
     * with neighboring spans of the same color exactly as setBackgroundColorSpan does, and
     * otherwise colors only [start, end).
     */
    private void setForegroundColorSpan(Editable editable, int start, int end, int color) {
        ForegroundColorSpan[] oldSpans = editable.getSpans(start - 1, end + 1, ForegroundColorSpan.class);
        int mergedStart = start;
        int mergedEnd = end;
        boolean sameColor = true;
        for (ForegroundColorSpan span : oldSpans) {
            if (span.getForegroundColor() == color) {
                mergedStart = Math.min(mergedStart, editable.getSpanStart(span));
                mergedEnd = Math.max(mergedEnd, editable.getSpanEnd(span));
                editable.removeSpan(span);
            } else {
                sameColor = false;
            }
        }
        if (sameColor) {
            editable.setSpan(new ForegroundColorSpan(color), mergedStart, mergedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            editable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Adds a StyleSpan of the given style over typed text, merging it with every span of the same
     * style found in the range widened by one on each side, so consecutive typed characters share
     * one span. Spans of other styles are left untouched, so bold and italic keep separate spans.
     */
    private void applyStyleSpan(Editable editable, int start, int end, int style) {
        StyleSpan[] existingSpans = editable.getSpans(start - 1, end + 1, StyleSpan.class);
        int mergedStart = start;
        int mergedEnd = end;
        for (StyleSpan span : existingSpans) {
            if (span.getStyle() == style) {
                mergedStart = Math.min(mergedStart, editable.getSpanStart(span));
                mergedEnd = Math.max(mergedEnd, editable.getSpanEnd(span));
                editable.removeSpan(span);
            }
        }
        editable.setSpan(new StyleSpan(style), mergedStart, mergedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Numbered counterpart of continueBullet. When the caret sits at a line start after a newline,
     * as after Enter typed inside a numbered line, the line above keeps its number and color, the
     * current line takes the last old number plus one, and the lines below are renumbered.
     * Example: if the number found is 2, the line above keeps 2, the new line gets 3 and the lines
     * below continue at 4. Otherwise the line keeps the last old number.
     */
    private void continueNumber(Editable editable, int cursor, int lineStart, int lineEnd, NumberSpan[] oldNumbers) {
        boolean isEnter = false;
        int lineColor = Color.BLACK;
        int nextNumber = 1;
        if (cursor == lineStart && editable.charAt(cursor - 1) == '\n') {
            isEnter = true;
            int prevLineStart = editable.toString().lastIndexOf('\n', cursor - 2) + 1;
            int prevLineEnd = editable.toString().indexOf('\n', prevLineStart);
            if (prevLineEnd == -1) prevLineEnd = editable.length();
            NumberSpan[] prevNumbers = editable.getSpans(prevLineStart, prevLineEnd, NumberSpan.class);
            int prevNum = 1;
            int prevColor = Color.BLACK;
            if (prevNumbers.length > 0) {
                for (NumberSpan span : prevNumbers) {
                    prevNum = span.getNumber();
                    prevColor = span.getColor();
                    editable.removeSpan(span);
                }
            }
            editable.setSpan(new NumberSpan(prevNum, prevColor), prevLineStart, prevLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (NumberSpan span : oldNumbers) {
            nextNumber = span.getNumber();
            lineColor = span.getColor();
            editable.removeSpan(span);
        }
        if (editable.charAt(lineStart) != EMPTY_SPACE.charAt(0)) {
            editable.insert(lineStart, EMPTY_SPACE);
            lineEnd += 1;
        }
        if (isEnter) nextNumber += 1;
        editable.setSpan(new NumberSpan(nextNumber, lineColor), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (isEnter) {
            renumberFrom(editable, lineEnd + 1, nextNumber + 1);
        }
    }

    /**
     * Quote counterpart of continueBullet: after a split at a line start the line above gets a
     * fresh quote over its own extent, then the current line's quotes are replaced by one quote
     * that starts at its marker, inserted if missing.
     */
    private void continueQuote(Editable editable, int cursor, int lineStart, int lineEnd, QuoteSpan[] oldQuotes) {
        if (cursor == lineStart && editable.charAt(cursor - 1) == '\n') {
            int prevLineStart = editable.toString().lastIndexOf('\n', cursor - 2) + 1;
            int prevLineEnd = editable.toString().indexOf('\n', prevLineStart);
            if (prevLineEnd == -1) prevLineEnd = editable.length();
            QuoteSpan[] prevQuotes = editable.getSpans(prevLineStart, prevLineEnd, QuoteSpan.class);
            if (prevQuotes.length > 0) {
                for (QuoteSpan span : prevQuotes) editable.removeSpan(span);
            }
            editable.setSpan(new QuoteSpan(), prevLineStart, prevLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (QuoteSpan span : oldQuotes) {
            editable.removeSpan(span);
        }
        if (editable.charAt(lineStart) != EMPTY_SPACE.charAt(0)) {
            editable.insert(lineStart, EMPTY_SPACE);
            lineEnd += 1;
        }
        editable.setSpan(new QuoteSpan(), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Merges a pending text size into typed text the way setBackgroundColorSpan merges colors. The
     * true flag makes the size density-independent pixels, matching the spans applyAbsoluteSize
     * creates.
     */
    private void setAbsoluteSizeSpan(Editable editable, int start, int end, int size) {
        AbsoluteSizeSpan[] oldSizeSpans = editable.getSpans(start - 1, end + 1, AbsoluteSizeSpan.class);
        int mergedStart = start;
        int mergedEnd = end;
        boolean sameSize = true;
        for (AbsoluteSizeSpan span : oldSizeSpans) {
            if (span.getSize() == size) {
                mergedStart = Math.min(mergedStart, editable.getSpanStart(span));
                mergedEnd = Math.max(mergedEnd, editable.getSpanEnd(span));
                editable.removeSpan(span);
            } else {
                sameSize = false;
            }
        }
        if (sameSize) {
            editable.setSpan(new AbsoluteSizeSpan(size, true), mergedStart, mergedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            editable.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Unlike the color and size helpers, every strikethrough span found in the widened range is
     * merged, as they carry no value that could differ; one span then covers the union with
     * [start, end).
     */
    private void applyStrikethroughSpan(Editable editable, int start, int end) {
        StrikethroughSpan[] oldSpans = editable.getSpans(start - 1, end + 1, StrikethroughSpan.class);
        int mergedStart = start;
        int mergedEnd = end;
        for (StrikethroughSpan span : oldSpans) {
            mergedStart = Math.min(mergedStart, editable.getSpanStart(span));
            mergedEnd = Math.max(mergedEnd, editable.getSpanEnd(span));
            editable.removeSpan(span);
        }
        editable.setSpan(new StrikethroughSpan(), mergedStart, mergedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same merge as applyStrikethroughSpan, for UnderlineSpan.
     */
    private void applyUnderlineSpan(Editable editable, int start, int end) {
        UnderlineSpan[] oldSpans = editable.getSpans(start - 1, end + 1, UnderlineSpan.class);
        int mergedStart = start;
        int mergedEnd = end;
        for (UnderlineSpan span : oldSpans) {
            mergedStart = Math.min(mergedStart, editable.getSpanStart(span));
            mergedEnd = Math.max(mergedEnd, editable.getSpanEnd(span));
            editable.removeSpan(span);
        }
        editable.setSpan(new UnderlineSpan(), mergedStart, mergedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Only beforeTextChanged does work. It runs before the text changes, when the change removes
     * more characters than it adds, such as a backspace, so handleBackspaceOnMarker still sees the
     * marker and the span it anchors.
     */
    private void installTextWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (count > after && s != null && s.length() >= 0) {
                    handleBackspaceOnMarker();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Walks consecutive lines from fromLineStart and gives each numbered line the next number,
     * starting at startNumber and keeping the color of its first span. It stops at the first line
     * without a NumberSpan or at the text end, so only the list directly below is touched.
     * Example: lines numbered 1, 2, 5, then a plain line; starting at the second line with 2
     * yields 2, 3 and stops. A start at or past the text length does nothing.
     */
    private void renumberFrom(Editable text, int fromLineStart, int startNumber) {
        int currentNum = startNumber;
        int pos = fromLineStart;
        while (pos < text.length()) {
            int lineEnd = text.toString().indexOf('\n', pos);
            if (lineEnd == -1) lineEnd = text.length();
            NumberSpan[] nums = text.getSpans(pos, lineEnd, NumberSpan.class);
            if (nums.length <= 0) break;
            for (NumberSpan s : nums) {
                text.removeSpan(s);
            }
            // nums[0] has already been removed from the text but still holds its color, which the
            // new span reuses.
            text.setSpan(new NumberSpan(currentNum, nums[0].getColor()), pos, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = lineEnd + 1;
            currentNum++;
        }
    }

    /**
     * Receives a message read from string resources whenever an action is refused because it
     * conflicts with list, quote or alignment formatting, or when setLink has no selection.
     */
    public interface TextWarningListener {
        void onWarning(String warningMessage);
    }

    /**
     * Removes every LinkSpan overlapping the selection whole, including any part outside it; a
     * collapsed caret does nothing. The text and its other spans stay.
     */
    public void removeLinks() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) return;
        Editable editable = getText();
        if (editable == null) return;
        LinkSpan[] linkSpans = editable.getSpans(start, end, LinkSpan.class);
        if (linkSpans.length > 0) {
            for (LinkSpan span : linkSpans) editable.removeSpan(span);
        }
    }

    /**
     * Receives the formatting under the selection from onSelectionChanged. For a collapsed caret
     * the values are the pending ones; colors and size are 0 when unset, and a range reports a
     * color or size only if one covers all of it.
     */
    public interface TextFormatListener {
        void onFormatStateChanged(boolean isBold, boolean isItalic, boolean isUnderline, boolean isStrikethrough, boolean isLink, int foregroundColor, int backgroundColor, int textSize);
    }

    /**
     * Optional: onSelectionChanged skips reporting while it is null.
     */
    private TextFormatListener formatListener;

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        installTextWatcher();
    }

    /**
     * Entry point for setParagraphAlignment; center and opposite may be refused on list or quote
     * lines.
     */
    public void alignCenter() {
        setParagraphAlignment(Layout.Alignment.ALIGN_CENTER);
    }

    public void alignNormal() {
        setParagraphAlignment(Layout.Alignment.ALIGN_NORMAL);
    }

    public void alignOpposite() {
        setParagraphAlignment(Layout.Alignment.ALIGN_OPPOSITE);
    }

    /**
     * With a collapsed caret the color is only stored for the next typed text. With a selection,
     * overlapping background spans are split so their parts outside keep their color, and the
     * selection gets the new one. Example: green 0..8, yellow on 2..4, gives green 0..2, yellow
     * 2..4, green 4..8.
     */
    public void applyBackgroundColor(int color) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            pendingBackgroundColor = color;
        } else {
            Editable editable = getText();
            if (editable == null) return;
            BackgroundColorSpan[] spans = editable.getSpans(start, end, BackgroundColorSpan.class);
            for (BackgroundColorSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                editable.removeSpan(span);
                if (spanStart < start) editable.setSpan(new BackgroundColorSpan(span.getBackgroundColor()), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (spanEnd > end) editable.setSpan(new BackgroundColorSpan(span.getBackgroundColor()), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            editable.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Toggles bullets on the lines the selection touches. Quote lines are refused, and number
     * spans on those lines are removed first, so a numbered list turns into bullets. An empty line
     * gets a marker and a bullet. Other lines drop their bullets if any bullet is present;
     * otherwise centered or opposite lines are refused and each line gets a bullet. After adding
     * bullets, numbered lines directly below restart at 1.
     */
    public void applyBulletList() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0 || end < 0) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_select_text_bullet),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Editable editable = getText();
        if (editable == null) return;
        int startLine = editable.toString().lastIndexOf('\n', start - 1) + 1;
        int endLine = editable.toString().indexOf('\n', end);
        if (endLine == -1) endLine = editable.length();

        if (hasQuoteInLine(editable, startLine, endLine)) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_remove_quote_bullet));
            return;
        }

        NumberSpan[] existingNumbers = editable.getSpans(startLine, endLine, NumberSpan.class);
        if (existingNumbers.length > 0) {
            for (NumberSpan span : existingNumbers) editable.removeSpan(span);
        }
        // startLine equals endLine only for a line with no characters, so this branch is the
        // empty-line case; a selection inside one non-empty line takes the other branch.
        boolean singleLine = (startLine == endLine);
        if (singleLine) {
            int align = getAlignmentInRange(editable, startLine, endLine);
            if (align == alignCenterType || align == alignOppositeType) {
                warningListener.onWarning(getContext().getResources().getString(R.string.toast_align_left_bullet));
                return;
            }
            int lineColor = getBulletColorAt(editable, startLine);
            // The marker gives the empty line a character; the bullet covers startLine..endLine +
            // 1, the marker itself, and endLine += 2 then points past the marker and its newline,
            // at the next line's start.
            editable.insert(startLine, EMPTY_SPACE);
            editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, lineColor, BULLET_RADIUS), startLine, endLine + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            endLine += 2;
            renumberFrom(editable, endLine, 1);
        } else {
            BulletSpan[] bullets = editable.getSpans(startLine, endLine, BulletSpan.class);
            boolean hasBullets = bullets.length > 0;
            if (hasBullets) {
                // Each bullet's leading marker is deleted before its span is removed. getSpanStart
                // is read per span, so offsets shifted by earlier deletions are still current.
                for (BulletSpan span : bullets) {
                    int spanStart = editable.getSpanStart(span);
                    if (spanStart < editable.getSpanEnd(span) && editable.charAt(spanStart) == EMPTY_SPACE.charAt(0)) {
                        editable.delete(spanStart, spanStart + 1);
                    }
                    editable.removeSpan(span);
                }
            } else {
                int align = getAlignmentInRange(editable, startLine, endLine);
                if (align == alignCenterType || align == alignOppositeType) {
                    warningListener.onWarning(getContext().getResources().getString(R.string.toast_align_left_bullet));
                    return;
                }
                int currentLineStart = startLine;
                while (currentLineStart <= endLine) {
                    int currentLineEnd = editable.toString().indexOf('\n', currentLineStart);
                    if (currentLineEnd == -1) currentLineEnd = editable.length();
                    int lineColor = Color.BLACK;
                    // The color is sampled from currentLineStart + 1, past any marker; without a
                    // color span the bullet is black.
                    ForegroundColorSpan[] colors = editable.getSpans(currentLineStart + 1, currentLineEnd, ForegroundColorSpan.class);
                    if (colors.length > 0) {
                        lineColor = colors[0].getForegroundColor();
                    }
                    // Only non-empty lines without a marker get one; both the line end and endLine
                    // move by one so the loop still reaches the last selected line.
                    if (currentLineStart < currentLineEnd && editable.charAt(currentLineStart) != EMPTY_SPACE.charAt(0)) {
                        editable.insert(currentLineStart, EMPTY_SPACE);
                        currentLineEnd += 1;
                        endLine += 1;
                    }
                    editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, lineColor, BULLET_RADIUS), currentLineStart, currentLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    currentLineStart = currentLineEnd + 1;
                }
                renumberFrom(editable, currentLineStart, 1);
            }
        }
    }

    /**
     * Toggles numbering on the selected lines, mirroring applyBulletList: quote lines are refused
     * and bullets there removed; an empty line gets a marker and the number after the line above;
     * a selection with numbers loses them and their markers; other lines are numbered in order
     * from the line above's number plus one, or 1. Numbered lines directly below continue the
     * count, or restart at 1 after removal.
     */
    public void applyNumberList() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0 || end < 0) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_select_text_number), Toast.LENGTH_SHORT).show();
            return;
        }
        Editable editable = getText();
        if (editable == null) return;
        int startLine = editable.toString().lastIndexOf('\n', start - 1) + 1;
        // Start of the line above startLine: startLine - 1 is the newline ending it, so the search
        // begins at startLine - 2. Example: for ab + newline + cd with startLine 3, the search
        // from 1 finds nothing and gives 0. On the first line the value is also 0.
        int prevLineStart = editable.toString().lastIndexOf('\n', startLine - 2) + 1;
        int endLine = editable.toString().indexOf('\n', end);
        if (endLine == -1) endLine = editable.length();

        if (hasQuoteInLine(editable, startLine, endLine)) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_remove_quote_number));
            return;
        }

        BulletSpan[] existingBullets = editable.getSpans(startLine, endLine, BulletSpan.class);
        if (existingBullets.length > 0) {
            for (BulletSpan span : existingBullets) {
                editable.removeSpan(span);
            }
        }
        boolean singleLine = (startLine == endLine);
        if (singleLine) {
            int align = getAlignmentInRange(editable, startLine, endLine);
            if (align == alignCenterType || align == alignOppositeType) {
                warningListener.onWarning(getContext().getResources().getString(R.string.toast_align_left_number));
                return;
            }
            int currentNum = getNumberIndexBefore(editable, startLine, prevLineStart);
            int lineColor = getNumberColorAt(editable, startLine);
            editable.insert(startLine, EMPTY_SPACE);
            editable.setSpan(new NumberSpan(currentNum, lineColor), startLine, endLine + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            endLine += 2;
            renumberFrom(editable, endLine, currentNum + 1);
        } else {
            NumberSpan[] numbers = editable.getSpans(startLine, endLine, NumberSpan.class);
            boolean hasNumbers = numbers.length > 0;
            if (hasNumbers) {
                for (NumberSpan span : numbers) {
                    int spanStart = editable.getSpanStart(span);
                    if (spanStart < editable.getSpanEnd(span) && editable.charAt(spanStart) == EMPTY_SPACE.charAt(0)) {
                        editable.delete(spanStart, spanStart + 1);
                        // endLine shrinks with each deleted marker so renumbering starts at
                        // endLine + 1, the first line below the selection.
                        endLine -= 1;
                    }
                    editable.removeSpan(span);
                }
                renumberFrom(editable, endLine + 1, 1);
            } else {
                int align = getAlignmentInRange(editable, startLine, endLine);
                if (align == alignCenterType || align == alignOppositeType) {
                    warningListener.onWarning(getContext().getResources().getString(R.string.toast_align_left_number));
                    return;
                }
                // Numbering continues from the line above when it is numbered; its extent is
                // prevLineStart up to its newline at startLine - 1.
                int currentNum = 1;
                if (startLine > 0) {
                    NumberSpan[] prev = editable.getSpans(prevLineStart, startLine - 1, NumberSpan.class);
                    if (prev.length > 0) currentNum = prev[0].getNumber() + 1;
                }
                int currentLineStart = startLine;
                while (currentLineStart <= endLine) {
                    int currentLineEnd = editable.toString().indexOf('\n', currentLineStart);
                    if (currentLineEnd == -1) currentLineEnd = editable.length();
                    int lineColor = Color.BLACK;
                    ForegroundColorSpan[] colors = editable.getSpans(currentLineStart + 1, currentLineEnd, ForegroundColorSpan.class);
                    if (colors.length > 0) {
                        lineColor = colors[0].getForegroundColor();
                    }
                    if (currentLineStart < currentLineEnd && editable.charAt(currentLineStart) != EMPTY_SPACE.charAt(0)) {
                        editable.insert(currentLineStart, EMPTY_SPACE);
                        currentLineEnd += 1;
                        endLine += 1;
                    }
                    // currentNum counts up per line, empty lines included, and its final value
                    // continues the list below.
                    editable.setSpan(new NumberSpan(currentNum, lineColor), currentLineStart, currentLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    currentLineStart = currentLineEnd + 1;
                    currentNum++;
                }
                renumberFrom(editable, currentLineStart, currentNum);
            }
        }
    }

    // Recolors every text, bullet and number span in the given color: white becomes black, anything else white.
    public void applyForegroundColor(int color) {
        Editable editable = getText();
        if (editable == null) return;

        // Example: color WHITE turns its spans BLACK; color RED turns its spans WHITE. Spans of
        // any other color are untouched, and the selection plays no part.
        int replacementColor = (color == Color.WHITE) ? Color.BLACK : Color.WHITE;

        int textLength = editable.length();

        // Matching spans are replaced rather than changed because a span's color is fixed when it
        // is constructed; bullet and number spans get the same treatment, numbers keeping their
        // value.
        ForegroundColorSpan[] spans = editable.getSpans(0, textLength, ForegroundColorSpan.class);
        for (ForegroundColorSpan span : spans) {
            if (span.getForegroundColor() == color) {
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                editable.removeSpan(span);
                editable.setSpan(new ForegroundColorSpan(replacementColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        BulletSpan[] bullets = editable.getSpans(0, editable.length(), BulletSpan.class);
        for (BulletSpan span : bullets) {
            if (span.getColor() == color) {
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                editable.removeSpan(span);
                editable.setSpan(new BulletSpan(BULLET_GAP_WIDTH, replacementColor, BULLET_RADIUS), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        NumberSpan[] numbers = editable.getSpans(0, editable.length(), NumberSpan.class);
        for (NumberSpan span : numbers) {
            if (span.getColor() == color) {
                int num = span.getNumber();
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                editable.removeSpan(span);
                editable.setSpan(new NumberSpan(num, replacementColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Toggles quotes on the selected lines. Bullet and number lines are refused. An empty line
     * gets a marker and a quote; otherwise existing quotes are removed, leaving their markers in
     * the text, or, when none exist and the lines are not centered or opposite, each line gets a
     * marker where missing and a quote.
     */
    public void applyQuote() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0 || end < 0) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_select_text_quote),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Editable editable = getText();
        if (editable == null) return;
        int startLine = editable.toString().lastIndexOf('\n', start - 1) + 1;
        int endLine = editable.toString().indexOf('\n', end);
        if (endLine == -1) endLine = editable.length();
        if (hasBulletInLine(editable, startLine, endLine)) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_remove_bullet_quote));
            return;
        }
        if (hasNumberInLine(editable, startLine, endLine)) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_remove_number_quote));
            return;
        }
        boolean isEmpty = (startLine == endLine);
        if (isEmpty) {
            int align = getAlignmentInRange(editable, startLine, endLine);
            if (align == alignCenterType || align == alignOppositeType) {
                warningListener.onWarning(getContext().getResources().getString(R.string.toast_align_left_quote));
                return;
            }
            // The marker gives the span one character; endLine moves past it so the quote covers
            // exactly the marker.
            editable.insert(startLine, EMPTY_SPACE);
            QuoteSpan quoteSpan = new QuoteSpan();
            endLine += 1;
            editable.setSpan(quoteSpan, startLine, endLine, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            QuoteSpan[] quotes = editable.getSpans(startLine, endLine, QuoteSpan.class);
            if (quotes.length > 0) {
                for (QuoteSpan span : quotes) editable.removeSpan(span);
            } else {
                int align = getAlignmentInRange(editable, startLine, endLine);
                if (align == alignCenterType || align == alignOppositeType) {
                    warningListener.onWarning(getContext().getResources().getString(R.string.toast_align_left_quote));
                    return;
                }
                int currentLineStart = startLine;
                while (currentLineStart <= endLine) {
                    int currentLineEnd = editable.toString().indexOf('\n', currentLineStart);
                    if (currentLineEnd == -1) currentLineEnd = editable.length();
                    // Every line not already starting with the marker gets one, empty lines
                    // included; checking currentLineStart == editable.length() first keeps charAt
                    // in range at the text end.
                    if (currentLineStart <= currentLineEnd && (currentLineStart == editable.length()
                            || editable.charAt(currentLineStart) != EMPTY_SPACE.charAt(0))) {
                        editable.insert(currentLineStart, EMPTY_SPACE);
                        currentLineEnd += 1;
                        endLine += 1;
                    }
                    editable.setSpan(new QuoteSpan(), currentLineStart, currentLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    currentLineStart = currentLineEnd + 1;
                }
            }
        }
    }

    /**
     * With a collapsed caret only the pending color changes. With a selection, links there are
     * removed first, the range is recolored with overlapping colors split around it, and list
     * markers on the touched lines take their line's text color.
     */
    public void applyTextColor(int color) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            pendingForegroundColor = color;
        } else {
            Editable editable = getText();
            if (editable == null) return;
            removeLinkSpans(editable, start, end);
            setForegroundColorRange(editable, start, end, color);
            refreshListColors(editable, start, end);
        }
    }

    /**
     * Same split-and-replace as applyBackgroundColor, for AbsoluteSizeSpan; parts outside the
     * selection keep their old size, and all sizes use density-independent pixels.
     */
    public void applyAbsoluteSize(int size) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            pendingTextSize = size;
        } else {
            Editable editable = getText();
            if (editable == null) return;
            AbsoluteSizeSpan[] spans = editable.getSpans(start, end, AbsoluteSizeSpan.class);
            for (AbsoluteSizeSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                editable.removeSpan(span);
                if (spanStart < start) editable.setSpan(new AbsoluteSizeSpan(span.getSize(), true), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (spanEnd > end) editable.setSpan(new AbsoluteSizeSpan(span.getSize(), true), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            editable.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Needs a non-empty selection, otherwise the warning listener is told. Color and link spans
     * overlapping the selection are removed whole, parts outside it included, then a LinkSpan
     * built from this view, url, color and underline flag covers the selection. A null or blank
     * url only removes, clearing the link and the text color there.
     */
    public void setLink(String url, int linkColor, boolean underline) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end || start < 0 || end < 0) {
            warningListener.onWarning(getContext().getResources().getString(R.string.toast_select_text_link));
            return;
        }
        Editable editable = getText();
        if (editable == null) return;
        ForegroundColorSpan[] colorSpans = editable.getSpans(start, end, ForegroundColorSpan.class);
        if (colorSpans.length > 0) {
            for (ForegroundColorSpan span : colorSpans) editable.removeSpan(span);
        }
        LinkSpan[] linkSpans = editable.getSpans(start, end, LinkSpan.class);
        if (linkSpans.length > 0) {
            for (LinkSpan span : linkSpans) editable.removeSpan(span);
        }
        if (url != null && !url.trim().isEmpty()) {
            LinkSpan newLinkSpan = new LinkSpan(this, url, linkColor, underline);
            editable.setSpan(newLinkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * With a collapsed caret only pendingBold changes. With a selection every overlapping span
     * whose style is exactly BOLD is cut back to its parts outside the selection, then bold is
     * re-added over it when enable is true. Example: bold 0..10, setBold(false) on 3..5 leaves
     * bold 0..3 and 5..10.
     */
    public void setBold(boolean enable) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            pendingBold = enable;
        } else {
            Editable editable = getText();
            if (editable == null) return;
            StyleSpan[] spans = editable.getSpans(start, end, StyleSpan.class);
            for (StyleSpan span : spans) {
                if (span.getStyle() == Typeface.BOLD) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    editable.removeSpan(span);
                    if (spanStart < start) {
                        editable.setSpan(new StyleSpan(Typeface.BOLD), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (spanEnd > end) {
                        editable.setSpan(new StyleSpan(Typeface.BOLD), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            if (enable) {
                editable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Sets both the pending size for typed text and the view's base size; setTextSize with one
     * argument uses scaled pixels.
     */
    public void setCurrentTextSize(int size) {
        pendingTextSize = size;
        setTextSize(size);
    }

    /**
     * Italic twin of setBold, matching spans whose style is exactly ITALIC.
     */
    public void setItalic(boolean enable) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            pendingItalic = enable;
        } else {
            Editable editable = getText();
            if (editable == null) return;
            StyleSpan[] spans = editable.getSpans(start, end, StyleSpan.class);
            for (StyleSpan span : spans) {
                if (span.getStyle() == Typeface.ITALIC) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    editable.removeSpan(span);
                    if (spanStart < start) {
                        editable.setSpan(new StyleSpan(Typeface.ITALIC), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (spanEnd > end) {
                        editable.setSpan(new StyleSpan(Typeface.ITALIC), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            if (enable) {
                editable.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void setOnTextFormatChangedListener(TextFormatListener listener) {
        this.formatListener = listener;
    }

    public void setOnTextWarningMessageListener(TextWarningListener listener) {
        this.warningListener = listener;
    }

    /**
     * Same as setBold for StrikethroughSpan, which carries no value, so every overlapping
     * strikethrough is split.
     */
    public void setStrikethrough(boolean enable) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            pendingStrikethrough = enable;
        } else {
            Editable editable = getText();
            if (editable == null) return;
            StrikethroughSpan[] spans = editable.getSpans(start, end, StrikethroughSpan.class);
            for (StrikethroughSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                editable.removeSpan(span);
                if (spanStart < start) {
                    editable.setSpan(new StrikethroughSpan(), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (spanEnd > end) {
                    editable.setSpan(new StrikethroughSpan(), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (enable) {
                editable.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void setUnderline(boolean enable) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            pendingUnderline = enable;
        } else {
            Editable editable = getText();
            if (editable == null) return;
            UnderlineSpan[] spans = editable.getSpans(start, end, UnderlineSpan.class);
            for (UnderlineSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                editable.removeSpan(span);
                if (spanStart < start) {
                    editable.setSpan(new UnderlineSpan(), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (spanEnd > end) {
                    editable.setSpan(new UnderlineSpan(), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (enable) {
                editable.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Reports formatting under the new selection only after enableFormatting and while a listener
     * is set. Each of the eight values comes from its own scan over the selection, and a collapsed
     * caret reports the pending state, except links, which report false.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (!formatEnabled) return;
        if (formatListener != null) {
            Editable editable = getText();
            if (editable == null) return;
            boolean isBold = isStyleInRange(editable, selStart, selEnd, Typeface.BOLD);
            boolean isItalic = isStyleInRange(editable, selStart, selEnd, Typeface.ITALIC);
            boolean isUnderline = isUnderlineInRange(editable, selStart, selEnd);
            boolean isStrikethrough = isStrikethroughInRange(editable, selStart, selEnd);
            boolean isLink = isLinkInRange(editable, selStart, selEnd);
            int foregroundColor = getSpanForegroundColor(editable, selStart, selEnd);
            int backgroundColor = getBackgroundColorInRange(editable, selStart, selEnd);
            int textSize = getSpanTextSize(editable, selStart, selEnd);
            formatListener.onFormatStateChanged(isBold, isItalic, isUnderline, isStrikethrough, isLink,
                    foregroundColor, backgroundColor, textSize);
        }
    }

    /**
     * Applies pending formatting after every change that grows the text, including a replacement
     * by longer text; [start, start + lengthAfter) is all of the new text. Character spans come
     * first, then alignment and list handling, which may insert markers. Those insertions are text
     * changes too and run this method again.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!formatEnabled) return;
        if (lengthAfter > lengthBefore) {
            Editable editable = getText();
            if (editable == null) return;
            int end = start + lengthAfter;
            if (pendingBold) {
                applyStyleSpan(editable, start, end, Typeface.BOLD);
            }
            if (pendingItalic) {
                applyStyleSpan(editable, start, end, Typeface.ITALIC);
            }
            if (pendingUnderline) {
                applyUnderlineSpan(editable, start, end);
            }
            if (pendingStrikethrough) {
                applyStrikethroughSpan(editable, start, end);
            }
            // Zero means unset for the three values below, so they are skipped until a color or
            // size has been chosen.
            if (pendingForegroundColor != 0) {
                setForegroundColorSpan(editable, start, end, pendingForegroundColor);
            }
            if (pendingBackgroundColor != 0) {
                setBackgroundColorSpan(editable, start, end, pendingBackgroundColor);
            }
            if (pendingTextSize != 0) {
                setAbsoluteSizeSpan(editable, start, end, pendingTextSize);
            }
            applyAlignmentOnNewline(editable, start, lengthAfter);
            updateListSpansOnInsert(editable, start, lengthAfter);
        }
    }

    /**
     * A collapsed caret reports pending bold or italic. The end test is exclusive, as in the other
     * range checks.
     */
    private boolean isStyleInRange(Editable editable, int start, int end, int style) {
        if (start == end) {
            if (style == Typeface.BOLD) return pendingBold;
            if (style == Typeface.ITALIC) return pendingItalic;
        }
        StyleSpan[] spans = editable.getSpans(start, end, StyleSpan.class);
        for (int i = start; i < end; i++) {
            boolean hasStyle = false;
            for (StyleSpan span : spans) {
                if (span.getStyle() == style &&
                        editable.getSpanStart(span) <= i && editable.getSpanEnd(span) > i) {
                    hasStyle = true;
                    break;
                }
            }
            if (!hasStyle) return false;
        }
        return true;
    }

    /**
     * Background twin of getSpanForegroundColor: the pending color for a caret or any uncovered
     * offset, otherwise the color of the first span returned.
     */
    private int getBackgroundColorInRange(Editable editable, int start, int end) {
        if (start == end) return pendingBackgroundColor;
        BackgroundColorSpan[] spans = editable.getSpans(start, end, BackgroundColorSpan.class);
        for (int i = start; i < end; i++) {
            boolean hasColor = false;
            for (BackgroundColorSpan span : spans) {
                if (editable.getSpanStart(span) <= i && editable.getSpanEnd(span) > i) {
                    hasColor = true;
                    break;
                }
            }
            if (!hasColor) return pendingBackgroundColor;
        }
        return spans.length > 0 ? spans[0].getBackgroundColor() : pendingBackgroundColor;
    }

    /**
     * Coverage test for StrikethroughSpan; a collapsed caret reports pendingStrikethrough.
     */
    private boolean isStrikethroughInRange(Editable editable, int start, int end) {
        if (start == end) return pendingStrikethrough;
        StrikethroughSpan[] spans = editable.getSpans(start, end, StrikethroughSpan.class);
        for (int i = start; i < end; i++) {
            boolean hasStrikethrough = false;
            for (StrikethroughSpan span : spans) {
                if (editable.getSpanStart(span) <= i && editable.getSpanEnd(span) > i) {
                    hasStrikethrough = true;
                    break;
                }
            }
            if (!hasStrikethrough) return false;
        }
        return true;
    }
}
