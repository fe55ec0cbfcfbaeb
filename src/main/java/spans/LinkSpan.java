/*
 * Keeps the link's color and underline flag so the editor can read them back through the getters,
 * and so drawing ignores the theme's link styling.
 */
package spans;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A link set by the editor: opens its URL on click (in read mode, where the text view has a
 * LinkMovementMethod) and draws in its own color, underlined or not. The view may be null when
 * the text is only converted and never shown in an editor.
 */
public class LinkSpan extends URLSpan {

    private final TextView view;
    private final int color;
    private final boolean underline;

    public LinkSpan(TextView view, String url, int color, boolean underline) {
        super(url);
        this.view = view;
        this.color = color;
        this.underline = underline;
    }

    public int getColor() {
        return color;
    }

    public boolean isUnderline() {
        return underline;
    }

    @Override
    public void onClick(View widget) {
        // URLSpan.onClick starts its view intent from the view it is given, so the stored editor
        // is used instead of the clicked widget whenever one was set.
        super.onClick(view != null ? view : widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }
}
