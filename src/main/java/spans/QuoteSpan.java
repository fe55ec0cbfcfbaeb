/*
 * Fixes the stripe color, the stripe width and the gap in pixels so every quote looks the same,
 * and leaves all drawing to the parent span.
 */
package spans;

/**
 * A quoted line: a grey stripe in the leading margin, drawn by the platform quote span, with a
 * gap as wide as the editor's bullet gap.
 */
public class QuoteSpan extends android.text.style.QuoteSpan {

    private static final int STRIPE_COLOR = 0xFF9E9E9E;
    private static final int STRIPE_WIDTH = 8;
    private static final int GAP_WIDTH = 40;

    public QuoteSpan() {
        super(STRIPE_COLOR, STRIPE_WIDTH, GAP_WIDTH);
    }
}
