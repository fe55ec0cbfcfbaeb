/*
 * Serializes the editor's styled text to HTML and parses it back. toHtml walks the text one line
 * at a time, then splits each line into runs at every point where a character style starts or
 * ends, and wraps each run in its own tags. fromHtml is a small scanner with a stack of open tags:
 * text is appended as it is read, and a span is created only when its tag closes. setSpan joins
 * runs that continue an equal span, so after a round trip each piece of formatting is one span
 * again.
 */
package app.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.belnedor.penta.pentanote.editor.text.richtext.RichTextEditor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spans.LinkSpan;
import spans.NumberSpan;
import spans.QuoteSpan;

/**
 * Converts the editor's text to HTML and back, line by line like Html.toHtml with
 * TO_HTML_PARAGRAPH_LINES_INDIVIDUAL, keeping the spans the editor sets: bold, italic, underline,
 * strikethrough, text and background color, size in dip, links, and per line the alignment,
 * bullet, number and quote. Each '\n'-delimited line becomes one element: {@code <p>}, a
 * {@code <li>} in its own {@code <ul>} or {@code <ol start="n">}, inside a {@code <blockquote>}
 * when quoted. Text is escaped with Html.escapeHtml.
 */
public class HtmlConverter {

    // The editor's bullet gap and radius.
    private static final int BULLET_GAP_WIDTH = 40;
    private static final int BULLET_RADIUS = 8;

    /**
     * Matches name="value" with double quotes only. Single-quoted or unquoted attributes are
     * ignored.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*\"([^\"]*)\"");
    /**
     * Matches a named entity, a decimal reference such as &#60; or a hex one such as &#x3C;.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);");

    // TO HTML =====================================================================================

    /**
     * Lines are always written individually, as with Html's TO_HTML_PARAGRAPH_LINES_INDIVIDUAL
     * option (1), which is what callers pass.
     */
    public static String toHtml(Editable text, int option) {
        // option is not read.
        StringBuilder out = new StringBuilder();
        String plain = text.toString();
        int length = plain.length();
        int next;
        // The condition i <= length always writes one more line after the last newline. "a\nb"
        // (length 3) gives the lines [0,1) and [2,3). "a\n" gives [0,1) and an empty [2,2). Empty
        // text gives one empty <p></p>.
        for (int i = 0; i <= length; i = next + 1) {
            next = plain.indexOf('\n', i);
            if (next < 0) next = length;
            writeLine(out, text, i, next);
        }
        return out.toString();
    }

    private static void writeLine(StringBuilder out, Spanned text, int start, int end) {
        QuoteSpan[] quotes = text.getSpans(start, end, QuoteSpan.class);
        BulletSpan[] bullets = text.getSpans(start, end, BulletSpan.class);
        NumberSpan[] numbers = text.getSpans(start, end, NumberSpan.class);
        AlignmentSpan[] aligns = text.getSpans(start, end, AlignmentSpan.class);

        String align = "";
        if (aligns.length > 0) {
            // When several alignments cover the line, the last one returned wins. Anything other
            // than center or opposite is written as start.
            Layout.Alignment alignment = aligns[aligns.length - 1].getAlignment();
            align = " style=\"text-align:" + (alignment == Layout.Alignment.ALIGN_CENTER ? "center"
                    : alignment == Layout.Alignment.ALIGN_OPPOSITE ? "end" : "start") + ";\"";
        }
        if (quotes.length > 0) out.append("<blockquote>");
        String close;
        // A bullet beats a number. Only the first span of each kind is used. Every line gets its
        // own list element, so a numbered line carries its number in the start attribute.
        if (bullets.length > 0) {
            out.append("<ul style=\"color:").append(colorToHtml(bullets[0].getColor())).append(";\"><li").append(align).append('>');
            close = "</li></ul>";
        } else if (numbers.length > 0) {
            out.append("<ol start=\"").append(numbers[0].getNumber()).append("\" style=\"color:")
                    .append(colorToHtml(numbers[0].getColor())).append(";\"><li").append(align).append('>');
            close = "</li></ol>";
        } else {
            out.append("<p").append(align).append('>');
            close = "</p>";
        }
        writeCharacters(out, text, start, end);
        out.append(close);
        if (quotes.length > 0) out.append("</blockquote>");
    }

    private static void writeCharacters(StringBuilder out, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            // Each run has the same set of styles throughout and is wrapped in all of them on its
            // own. For example, "ab" all bold with "b" also italic gives <b>a</b><b><i>b</i></b>.
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            CharacterStyle[] styles = text.getSpans(i, next, CharacterStyle.class);
            // A fixed nesting order, so the same formatting always gives the same HTML.
            Arrays.sort(styles, (a, b) -> rank(a) - rank(b));
            List<String> closeTags = new ArrayList<>();
            for (CharacterStyle style : styles) {
                // Zero-length spans and the keyboard's composing underline are not formatting.
                if (text.getSpanStart(style) == text.getSpanEnd(style)
                        || (text.getSpanFlags(style) & Spanned.SPAN_COMPOSING) != 0) continue;
                String open = openTag(style);
                if (open == null) continue;
                out.append(open);
                // The closing name is the opening tag's text up to its first space or '>', so
                // "<span style=..." gives "</span>". Inserting at the front makes the tags close
                // in reverse order of opening.
                closeTags.add(0, "</" + open.substring(1, open.indexOf(open.contains(" ") ? ' ' : '>')) + ">");
            }
            out.append(Html.escapeHtml(text.subSequence(i, next)));
            for (String close : closeTags) out.append(close);
        }
    }

    /**
     * A StyleSpan ranks by its Typeface style (1 bold, 2 italic, 3 bold-italic). So a link is
     * always outermost, colours come after the text styles, and a size or any other style comes
     * last.
     */
    private static int rank(CharacterStyle style) {
        if (style instanceof LinkSpan) return 0;
        if (style instanceof StyleSpan) return ((StyleSpan) style).getStyle();
        if (style instanceof UnderlineSpan) return 4;
        if (style instanceof StrikethroughSpan) return 5;
        if (style instanceof ForegroundColorSpan) return 6;
        if (style instanceof BackgroundColorSpan) return 7;
        return 8;
    }

    private static String openTag(CharacterStyle style) {
        if (style instanceof StyleSpan) {
            int s = ((StyleSpan) style).getStyle();
            if (s == Typeface.BOLD) return "<b>";
            if (s == Typeface.ITALIC) return "<i>";
            // Written as one tag, so fromHtml reads it back as a single BOLD_ITALIC span, not as
            // two spans.
            if (s == Typeface.BOLD_ITALIC) return "<b style=\"font-style:italic;\">";
            // Any other StyleSpan value, such as NORMAL, writes no tag.
            return null;
        }
        if (style instanceof UnderlineSpan) return "<u>";
        if (style instanceof StrikethroughSpan) return "<s>";
        if (style instanceof LinkSpan) {
            LinkSpan link = (LinkSpan) style;
            // Double quotes become &quot;, so the URL stays inside the double-quoted attribute
            // that ATTRIBUTE reads back.
            return "<a href=\"" + Html.escapeHtml(link.getURL()).replace("\"", "&quot;") + "\" style=\"color:"
                    + colorToHtml(link.getColor()) + ";text-decoration:" + (link.isUnderline() ? "underline" : "none") + ";\">";
        }
        if (style instanceof ForegroundColorSpan) {
            return "<span style=\"color:" + colorToHtml(((ForegroundColorSpan) style).getForegroundColor()) + ";\">";
        }
        if (style instanceof BackgroundColorSpan) {
            return "<span style=\"background-color:" + colorToHtml(((BackgroundColorSpan) style).getBackgroundColor()) + ";\">";
        }
        if (style instanceof AbsoluteSizeSpan) {
            // The size is written with a px unit, but fromHtml rebuilds it as dip with
            // AbsoluteSizeSpan(px, true), so the editor's number comes back unchanged.
            return "<span style=\"font-size:" + ((AbsoluteSizeSpan) style).getSize() + "px;\">";
        }
        return null;
    }

    /**
     * #RRGGBB for an opaque color, #AARRGGBB otherwise (as Color.parseColor reads it).
     */
    private static String colorToHtml(int color) {
        // For example, 0xFF336699 gives "#336699" and 0x80336699 gives "#80336699".
        if (Color.alpha(color) == 0xFF) return String.format("#%06X", color & 0xFFFFFF);
        return String.format("#%08X", color);
    }

    // FROM HTML ===================================================================================

    /**
     * Reads what toHtml writes. Text outside any element is kept as it is, so a plain string
     * passes through unchanged. editor is handed to the link spans and may be null. Line elements
     * are always separated by a single newline, whatever Html FROM_HTML_* flags are passed.
     */
    public static Spanned fromHtml(RichTextEditor editor, String html, int flags) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Null input gives empty text.
        if (html == null) return out;
        Deque<OpenTag> open = new ArrayDeque<>();
        int lines = 0;
        int i = 0;
        while (i < html.length()) {
            int lt = html.indexOf('<', i);
            int gt = lt < 0 ? -1 : html.indexOf('>', lt);
            // A '<' with no later '>' ends the scan, and the remainder is kept as decoded text.
            if (lt < 0 || gt < 0) {
                out.append(decode(html.substring(i)));
                break;
            }
            out.append(decode(html.substring(i, lt)));
            i = gt + 1;
            String tag = html.substring(lt + 1, gt).trim();
            // A tag starting with '!' or '?', such as a doctype or a comment, and an empty <> are
            // dropped without effect.
            if (tag.startsWith("!") || tag.startsWith("?") || tag.isEmpty()) continue;
            if (tag.startsWith("/")) {
                String name = tag.substring(1).trim().toLowerCase();
                // Pops until the tag with this name has closed; any tags still open inside it
                // close at the same point. For example, "<b><i>x</b>" ends both spans after x. A
                // closing tag with no matching opener empties the whole stack.
                while (!open.isEmpty()) {
                    OpenTag top = open.pop();
                    close(top, out, open, editor);
                    if (top.name.equals(name)) break;
                }
                continue;
            }
            // A self-closing tag is never pushed, so it applies no formatting, though as a line
            // element it still adds its newline.
            boolean selfClosing = tag.endsWith("/");
            if (selfClosing) tag = tag.substring(0, tag.length() - 1).trim();
            int space = tag.indexOf(' ');
            String name = (space < 0 ? tag : tag.substring(0, space)).toLowerCase();
            if (name.equals("br")) {
                out.append('\n');
                continue;
            }
            OpenTag openTag = new OpenTag(name, attributes(space < 0 ? "" : tag.substring(space)), out.length());
            if (name.equals("p") || name.equals("li") || name.equals("div")) {
                // Every line element except the first is preceded by a newline. So
                // "<p>a</p><p>b</p>" gives "a\nb", and toHtml's trailing empty <p></p> brings back
                // the final newline.
                if (lines++ > 0) out.append('\n');
                // The line's spans start after the inserted newline, so they never cover the
                // separator.
                openTag.start = out.length();
            }
            if (!selfClosing) open.push(openTag);
        }
        while (!open.isEmpty()) close(open.pop(), out, open, editor);
        return out;
    }

    private static void close(OpenTag tag, SpannableStringBuilder out, Deque<OpenTag> parents, RichTextEditor editor) {
        int start = tag.start;
        int end = out.length();
        Map<String, String> style = tag.style();
        switch (tag.name) {
            case "p":
            case "li":
            case "div":
                String align = style.get("text-align");
                if (align != null) {
                    Layout.Alignment alignment = align.equals("center") ? Layout.Alignment.ALIGN_CENTER
                            : align.equals("end") || align.equals("right") ? Layout.Alignment.ALIGN_OPPOSITE
                            : Layout.Alignment.ALIGN_NORMAL;
                    setSpan(out, new AlignmentSpan.Standard(alignment), start, end);
                }
                // Iterating an ArrayDeque used as a stack goes from the innermost parent outward.
                // The line gets one span for every enclosing ul, ol or blockquote, so a list
                // inside a quote gets both.
                for (OpenTag parent : parents) {
                    int color = parseColor(parent.style().get("color"), Color.BLACK);
                    if (parent.name.equals("ul")) {
                        setSpan(out, new BulletSpan(BULLET_GAP_WIDTH, color, BULLET_RADIUS), start, end);
                    } else if (parent.name.equals("ol")) {
                        int number = parseInt(parent.attributes.get("start"), 1);
                        setSpan(out, new NumberSpan(number, color), start, end);
                    } else if (parent.name.equals("blockquote")) {
                        setSpan(out, new QuoteSpan(), start, end);
                    }
                }
                return;
            case "b":
            case "strong":
                setSpan(out, new StyleSpan("italic".equals(style.get("font-style")) ? Typeface.BOLD_ITALIC : Typeface.BOLD), start, end);
                return;
            case "i":
            case "em":
                setSpan(out, new StyleSpan(Typeface.ITALIC), start, end);
                return;
            case "u":
                setSpan(out, new UnderlineSpan(), start, end);
                return;
            case "s":
            case "strike":
            case "del":
                setSpan(out, new StrikethroughSpan(), start, end);
                return;
            case "a":
                String href = tag.attributes.get("href");
                // An <a> without href gives no span.
                if (href != null) {
                    setSpan(out, new LinkSpan(editor, href, parseColor(style.get("color"), Color.BLUE),
                            !"none".equals(style.get("text-decoration"))), start, end);
                }
                return;
            case "span":
            case "font":
                // <font> takes its colour from the color attribute, <span> from its CSS. Both also
                // read background, size and strike-through from the CSS.
                String color = tag.name.equals("font") ? tag.attributes.get("color") : style.get("color");
                if (color != null) setSpan(out, new ForegroundColorSpan(parseColor(color, Color.BLACK)), start, end);
                String background = style.get("background-color");
                if (background != null) setSpan(out, new BackgroundColorSpan(parseColor(background, Color.TRANSPARENT)), start, end);
                String size = style.get("font-size");
                if (size != null) {
                    // Only the digits are kept, so "16px" gives 16. A size of zero, or one with no
                    // digits, adds no span.
                    int px = parseInt(size.replaceAll("[^0-9]", ""), 0);
                    if (px > 0) setSpan(out, new AbsoluteSizeSpan(px, true), start, end);
                }
                if ("line-through".equals(style.get("text-decoration"))) setSpan(out, new StrikethroughSpan(), start, end);
                return;
            // ul, ol, blockquote and unknown tags add nothing when they close. The line elements
            // inside them read them as parents.
            default:
        }
    }

    /**
     * toHtml cuts a span into runs where other formatting starts or stops; a run that continues an
     * equal span just before it is joined to it again.
     */
    private static void setSpan(SpannableStringBuilder out, Object span, int start, int end) {
        if (start >= end) return;
        String key = key(span);
        if (key != null) {
            // Looks for a span of the same class ending exactly at start with an equal key, and
            // extends it instead of adding a new one. For example, bold over [0,1) followed by
            // bold over [1,2) becomes one bold span over [0,2).
            for (Object old : out.getSpans(start, start, span.getClass())) {
                if (out.getSpanEnd(old) == start && key.equals(key(old))) {
                    start = out.getSpanStart(old);
                    out.removeSpan(old);
                    break;
                }
            }
        }
        // EXCLUSIVE_EXCLUSIVE: text typed at either edge of the span later is not covered by it.
        out.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Spans with a null key are never joined: alignment, bullet, number and quote spans, which are
     * set per line.
     */
    private static String key(Object span) {
        if (span instanceof LinkSpan) {
            LinkSpan link = (LinkSpan) span;
            return "a" + link.getURL() + link.getColor() + link.isUnderline();
        }
        if (span instanceof StyleSpan) return "b" + ((StyleSpan) span).getStyle();
        if (span instanceof UnderlineSpan) return "u";
        if (span instanceof StrikethroughSpan) return "s";
        if (span instanceof ForegroundColorSpan) return "c" + ((ForegroundColorSpan) span).getForegroundColor();
        if (span instanceof BackgroundColorSpan) return "g" + ((BackgroundColorSpan) span).getBackgroundColor();
        if (span instanceof AbsoluteSizeSpan) return "z" + ((AbsoluteSizeSpan) span).getSize();
        return null;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) attributes.put(matcher.group(1).toLowerCase(), decode(matcher.group(2)));
        return attributes;
    }

    private static int parseColor(String value, int fallback) {
        if (value == null) return fallback;
        try {
            // Values that Color.parseColor rejects, such as a malformed hex value, give the
            // fallback.
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Catching RuntimeException also covers a null value (NullPointerException from trim), so a
     * missing attribute gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Undoes Html.escapeHtml: the named entities it writes, decimal and hex character references,
     * and &nbsp; as the space it stands for.
     */
    private static String decode(String text) {
        if (text.indexOf('&') < 0) return text;
        Matcher matcher = ENTITY.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            out.append(text, last, matcher.start());
            String entity = matcher.group(1);
            String value;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else {
                switch (entity) {
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "amp": value = "&"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    case "nbsp": value = " "; break;
                    // An unknown named entity is kept exactly as written.
                    default: value = matcher.group();
                }
            }
            out.append(value);
            last = matcher.end();
        }
        out.append(text, last, text.length());
        return out.toString();
    }

    private static class OpenTag {
        final String name;
        final Map<String, String> attributes;
        /**
         * Not final: a line element moves it past the newline inserted before it.
         */
        int start;
        private Map<String, String> style;

        OpenTag(String name, Map<String, String> attributes, int start) {
            this.name = name;
            this.attributes = attributes;
            this.start = start;
        }

        Map<String, String> style() {
            if (style == null) {
                style = new HashMap<>();
                String css = attributes.get("style");
                if (css != null) {
                    // "color:#FF0000;" gives color -> "#ff0000". Property names and values are
                    // trimmed and lower-cased. A rule with no colon, or with one at its very
                    // start, is skipped.
                    for (String rule : css.split(";")) {
                        int colon = rule.indexOf(':');
                        if (colon > 0) style.put(rule.substring(0, colon).trim().toLowerCase(), rule.substring(colon + 1).trim().toLowerCase());
                    }
                }
            }
            return style;
        }
    }
}
