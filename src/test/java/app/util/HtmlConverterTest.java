/*
 * Round-trips formatted text through AppHelper and HtmlConverter. The editor applies each format
 * to a selected range, then the text is saved to HTML and loaded back into spans. The result is
 * checked both as text and as HTML written a second time. The other tests give HtmlConverter plain
 * strings directly, with no editor.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;

import org.robolectric.RuntimeEnvironment;

import com.belnedor.penta.pentanote.editor.text.richtext.RichTextEditor;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import spans.LinkSpan;
import spans.NumberSpan;
import spans.QuoteSpan;

/** A note formatted in the editor is saved as HTML and read back with the same formatting. */
@RunWith(RobolectricTestRunner.class)
public class HtmlConverterTest {

    private RichTextEditor editor;

    @Before
    public void setUp() {
        EmojiManager.install(new GoogleEmojiProvider());
        editor = new RichTextEditor(RuntimeEnvironment.getApplication(), null);
        // Any warning the editor raises while formatting fails the test at once.
        editor.setOnTextWarningMessageListener(message -> { throw new AssertionError(message); });
        editor.enableFormatting();
    }

    @Test
    public void editorFormattingSurvivesSaveAndLoad() {
        editor.setText("Title\none\ntwo\nfirst\nsaid\nsite");
        // The selection is set before each call because every format acts on the current
        // selection.
        select(0, 5);
        editor.alignCenter();
        select(0, 5);
        editor.setBold(true);
        editor.applyTextColor(Color.RED);
        // Offsets 7 to 11 run from inside "one" to inside "two", so both lines become bullets,
        // hence the two BulletSpans checked below.
        select(7, 11);
        editor.applyBulletList();
        // Later offsets are looked up in the current text, since formatting can add characters,
        // such as the zero-width space stripped from the quote below.
        int first = editor.getText().toString().indexOf("first");
        select(first, first + 5);
        editor.applyNumberList();
        int said = editor.getText().toString().indexOf("said");
        select(said, said + 4);
        editor.applyQuote();
        int site = editor.getText().toString().indexOf("site");
        select(site, site + 4);
        editor.setLink("https://example.com/?a=1&b=2", Color.BLUE, false);
        // The size covers only the first two letters of the link, so overlapping spans must
        // survive as well.
        select(site, site + 2);
        editor.applyAbsoluteSize(22);

        String html = AppHelper.editableToHtml(editor.getText());
        SpannableStringBuilder loaded = AppHelper.htmlToSpannable(editor, html);

        assertEquals(editor.getText().toString(), loaded.toString());
        // Saving the loaded text must reproduce the first HTML exactly, so nothing is lost or
        // altered on the way.
        assertEquals(html, HtmlConverter.toHtml(loaded, 1));
        assertEquals(Layout.Alignment.ALIGN_CENTER, loaded.getSpans(0, 5, AlignmentSpan.class)[0].getAlignment());
        assertEquals(0, loaded.getSpanStart(loaded.getSpans(0, 5, StyleSpan.class)[0]));
        assertEquals(2, loaded.getSpans(0, loaded.length(), BulletSpan.class).length);
        NumberSpan number = loaded.getSpans(0, loaded.length(), NumberSpan.class)[0];
        assertEquals(1, number.getNumber());
        assertEquals("said", spanned(loaded, loaded.getSpans(0, loaded.length(), QuoteSpan.class)[0]).replace("\u200B", ""));
        LinkSpan link = loaded.getSpans(0, loaded.length(), LinkSpan.class)[0];
        assertEquals("https://example.com/?a=1&b=2", link.getURL());
        assertEquals(Color.BLUE, link.getColor());
        assertEquals("site", spanned(loaded, link));
    }

    @Test
    public void markupCharactersEmojiAndSpacesAreKept() {
        // Markup characters, a run of spaces, a character written as a surrogate pair and an empty
        // line must all come back unchanged.
        String text = "a <b> & \"c\"   d \uD83D\uDE00\n\nlast";
        Spanned loaded = HtmlConverter.fromHtml(null, HtmlConverter.toHtml(new SpannableStringBuilder(text), 1), 0);
        assertEquals(text, loaded.toString());
    }

    @Test
    public void plainTextPassesThrough() {
        // Input with no markup keeps its inner line break, while the leading and trailing newlines
        // are dropped.
        assertEquals("line one\nline two", AppHelper.htmlToSpannable(null, "\nline one\nline two\n").toString());
    }

    private void select(int start, int end) {
        editor.setSelection(start, end);
    }

    private static String spanned(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
