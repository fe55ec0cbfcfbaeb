/*
 * Robolectric tests drive the note editor screen end to end: each test opens the activity, types
 * or formats text by clicking toolbar views, closes it so the note is saved, and then reads the
 * stored Note back from the default Realm or reopens the screen to check the restored spans,
 * colours, wallpaper, labels and flags. A local download server is started once for the class, and
 * before every test the wallpaper and font URL templates are pointed at it and the storage and
 * audio permissions are granted. The helpers idle the main looper after each action so that posted
 * work has run before any assertion, and waitFor polls for work that finishes on other threads.
 * The controller field always holds the most recently opened screen, so body(), click() and
 * close() act on that screen.
 */
package com.belnedor.penta.pentanote.editor.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.text.richtext.RichTextEditor;
import com.belnedor.penta.pentanote.label.LabelSelectionActivity;
import com.belnedor.penta.pentanote.settings.fontSize.FontSizeActivity;
import com.skydoves.colorpickerview.ColorPickerView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.font.FontPickerDialog;
import app.wallpaper.BackgroundDialog;
import common.AppConstants;
import downloadserver.LocalDownloadServer;
import io.realm.Realm;
import model.Label;
import model.Note;
import model.TemplateRecord;
import spans.LinkSpan;
import spans.NumberSpan;
import spans.QuoteSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real bitmaps, pixels and drawn text, which the wallpaper, QR code,
 * PNG and PDF checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {
    /**
     * Every activity the tests open is built through this rule, including the crop screen in the
     * gallery test.
     */
    @Rule public final OpenScreens screens = new OpenScreens();

    /**
     * Reassigned by every open(), so after a note is reopened the helpers act on the new screen,
     * not on the activity an earlier call returned.
     */
    private ActivityController<EditorActivity> controller;

    private static LocalDownloadServer server;

    @BeforeClass
    public static void startDownloadServer() throws Exception {
        // Port 0 is passed, so the address is always read back from baseUrl() instead of being
        // built from a fixed port.
        server = LocalDownloadServer.start(0);
    }

    /**
     * Runs before each test, so the static URL templates point at this class's server even if
     * another test class changed them.
     */
    @Before
    public void pointDownloadsAtTheServerAndGrantPermissions() {
        // The hosts are read when the sandbox first loads these classes, maybe in an earlier test class.
        BackgroundDialog.WALLPAPER_URL_FORMAT = server.baseUrl() + "/wallpaper-v2/%s";
        // The font test expects the chosen font to come from a .ttf file under /fonts on the local
        // server.
        FontPickerDialog.fontUrlTemplate = server.baseUrl() + "/fonts/%s.ttf";
        // granted, Dexter answers at once instead of opening its permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A positive id loads that stored note in view mode (is_edit_mode false), which is why tests
     * click imv_edit_mode before editing a reopened note. Any extras must be a key followed by a
     * numeric string; only the first pair is read, and its value is stored as a long.
     */
    private EditorActivity open(long id, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        // Zero and negative ids both open a fresh, empty note.
        if (id > 0)
            intent.putExtra("position_id", id).putExtra("is_edit_mode", false);
        if (extras.length > 0)
            intent.putExtra(extras[0], Long.parseLong(extras[1]));
        // setup() runs the screen through create, start and resume, and idle() then drains
        // whatever it posted during startup.
        controller = screens.build(EditorActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Opens a new note and fills in title and body without closing it; the note reaches Realm only
     * once close() runs.
     */
    private EditorActivity write(String title, String body) {
        EditorActivity activity = open(0);
        ((EditText) activity.findViewById(R.id.etTitle)).setText(title);
        body().setText(body);
        return activity;
    }

    private void close() {
        // The close button is clicked while the screen is still live, because that click is what
        // saves the note and shows the "Saved" toast; the lifecycle is torn down only afterwards.
        click(R.id.imv_close_note);
        controller.pause().stop().destroy();
        idle();
    }

    private RichTextEditor body() {
        // Looked up again on every call, so it follows controller.recreate() and reopened notes.
        return controller.get().findViewById(R.id.etBody);
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        // Each click is followed by an idle so anything the click posted has run before the next
        // step.
        idle();
    }

    private static void idle() {
        // Runs only what is queued on the main looper; results of background work still need
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds in all, idling the main
        // looper each round so results posted back from background threads are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static Dialog dialog() {
        // Returns the most recently shown dialog, so it must be called after the step that opens
        // the wanted dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static void clickRow(Dialog dialog, int recyclerId, int position, int viewId) {
        RecyclerView list = dialog.findViewById(recyclerId);
        // A list inside a dialog has no laid-out rows and so no view holders; measuring and laying
        // it out in a 1080 by 4000 box creates them. A row beyond that height would still give a
        // null holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        (viewId == 0 ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
        idle();
    }

    private void more(int rowId) {
        // Opens the more-options dialog and then clicks one of its rows.
        click(R.id.imv_more_edit);
        dialog().findViewById(rowId).performClick();
        idle();
    }

    private static Note note(long id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Note note = realm.where(Note.class).equalTo("id", id).findFirst();
            // copyFromRealm detaches the note, so it stays readable after the Realm closes at the
            // end of the try block; the result is null when no note has that id.
            return note == null ? null : realm.copyFromRealm(note);
        }
    }

    private static int noteCount() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Counts every stored note, with no filter on trash, archive or any other flag.
            return realm.where(Note.class).findAll().size();
        }
    }

    @Test
    public void twoNotesWrittenOneFormattedColouredAndLabelledReopensTheSame() throws Exception {
        // Labels 1 and 2 are stored before any screen opens, so the ids returned from the label
        // picker later refer to existing labels.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.createObject(Label.class, 1).setTitle("Work");
                r.createObject(Label.class, 2).setTitle("Home");
            });
        }
        write("Shopping", "Hello world");
        close();
        // The first save of a new note is expected to show the "Saved" toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        write("Second", "Another note");
        close();
        // Notes get ids 1 and 2 in the order they are saved, which note(2) here and open(1) below
        // rely on.
        assertEquals("Second", note(2).getTitle());

        EditorActivity activity = open(1);
        assertEquals("Shopping", ((EditText) activity.findViewById(R.id.etTitle)).getText().toString());
        assertEquals("Hello world", body().getText().toString());
        // The reopened note is in view mode, so edit mode is switched on before the text-colour
        // toolbar is opened.
        click(R.id.imv_edit_mode);
        click(R.id.imv_text_color_edit);
        // Offsets 0 to 5 cover "Hello", which gets bold and red; offsets 6 to 11 cover "world",
        // which gets italic and the H1 size.
        body().setSelection(0, 5);
        click(R.id.imv_text_bold_format_editor);
        click(R.id.imv_text_color_format_editor);
        click(R.id.frame_red_text_color_edit);
        body().setSelection(6, 11);
        click(R.id.imv_text_italic_format_editor);
        click(R.id.imv_text_size_format_editor);
        click(R.id.frame_h1_text_size_edit);

        // The saved note colour is compared with entry 3 of this array, the same position as the
        // colour row clicked below.
        int[] colours = activity.getResources().getIntArray(R.array.arr_color_apply);
        click(R.id.imv_background_edit);
        // Colour row 3 first, then wallpaper row 2, which is downloaded from the local server, so
        // the test waits until the window background becomes a bitmap.
        clickRow(dialog(), R.id.recycler_view_color_note, 3, 0);
        clickRow(dialog(), R.id.recycler_view_wallpaper_note, 2, 0);
        waitFor(() -> activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        dialog().dismiss();

        // Compared by identity: the font arrives from the server asynchronously, and the editor's
        // typeface object changes only once it is applied.
        Typeface before = body().getTypeface();
        click(R.id.imv_font_edit);
        // Clicks the card inside font row 1; the saved font style is expected to be "pacifico".
        clickRow(dialog(), R.id.recycler_view_font_dialog, 1, R.id.card_row_font_edit);
        waitFor(() -> body().getTypeface() != before);
        dialog().dismiss();

        more(R.id.row_labels_more_options);
        // The labels row starts LabelSelectionActivity for a result; receiveResult hands back ids
        // 1 and 2 without running that screen.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LabelSelectionActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("selectedLabelIds", new ArrayList<>(Arrays.asList(1, 2))));
        idle();
        close();

        // The stored note carries colour, font, a wallpaper file that exists on disk, and the
        // label ids in order.
        Note saved = note(1);
        assertEquals(colours[3], saved.getColor());
        assertEquals("pacifico", saved.getFontStyle());
        assertTrue(new File(saved.getWallpaperPath()).exists());
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(saved.getLabelIds()));

        // Reopening checks that the formatting is restored from storage and is not just left over
        // from the earlier screen.
        open(1);
        Editable text = body().getText();
        assertEquals("Hello world", text.toString());
        assertTrue(hasStyle(text, Typeface.BOLD, 0, 5));
        assertTrue(hasStyle(text, Typeface.ITALIC, 6, 11));
        // Every foreground span over 0 to 5 is checked, since more than one may cover "Hello".
        boolean red = false;
        for (ForegroundColorSpan span : text.getSpans(0, 5, ForegroundColorSpan.class))
            red |= span.getForegroundColor() == Color.RED;
        assertTrue(red);
        AbsoluteSizeSpan[] sizes = text.getSpans(6, 11, AbsoluteSizeSpan.class);
        // The last size span returned over "world" must have the H1 size, which is entry 3 of
        // editorFontSizes.
        assertEquals(FontSizeActivity.editorFontSizes[3], sizes[sizes.length - 1].getSize());
        assertTrue(controller.get().getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        RecyclerView chips = controller.get().findViewById(R.id.grid_labels_list);
        // One label chip per selected label is expected, so two.
        assertEquals(2, chips.getAdapter().getItemCount());
    }

    /**
     * True only when a single StyleSpan of that style covers the whole range; for "Hello" at 0 to
     * 5 a bold span over 0 to 5 or 0 to 11 passes, but one over 0 to 3 does not.
     */
    private static boolean hasStyle(Editable text, int style, int start, int end) {
        for (StyleSpan span : text.getSpans(start, end, StyleSpan.class))
            if (span.getStyle() == style && text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end)
                return true;
        return false;
    }

    @Test
    public void paragraphFormatsAndTextBackgroundSurviveReopening() {
        // "centre" spans 0 to 6 and "bullet" starts at 7, so cursor 1 sits in the first line and
        // cursor 9 inside "bullet".
        write("", "centre\nbullet\nnumber\nquote");
        click(R.id.imv_align_edit);
        body().setSelection(1);
        click(R.id.imv_align_center_editor);
        body().setSelection(9);
        click(R.id.imv_align_bullet_editor);
        // Later lines are found with indexOf rather than fixed offsets because earlier paragraph
        // formats may insert marker characters, as the zero-width spaces in the numbering test
        // show.
        body().setSelection(body().getText().toString().indexOf("number") + 1);
        click(R.id.imv_align_number_editor);
        body().setSelection(body().getText().toString().indexOf("quote") + 1);
        click(R.id.imv_quote_editor);
        // The paragraph toolbar is closed before the colour toolbar is opened.
        click(R.id.imv_close_text_align_editor);
        click(R.id.imv_text_color_edit);
        body().setSelection(0, 6);
        // The button named foreground, followed by the yellow frame, is expected to give a
        // BackgroundColorSpan over "centre".
        click(R.id.imv_text_foreground_format_editor);
        click(R.id.frame_yellow_text_background_edit);
        close();

        // Only one note was saved in this test, so it has id 1.
        open(1);
        Editable text = body().getText();
        // Each paragraph format is expected exactly once after reopening, with centre alignment on
        // the first line.
        assertEquals(Layout.Alignment.ALIGN_CENTER, text.getSpans(0, 1, AlignmentSpan.class)[0].getAlignment());
        assertEquals(1, text.getSpans(0, text.length(), BulletSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), NumberSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), QuoteSpan.class).length);
        assertEquals(Color.YELLOW, text.getSpans(0, 6, BackgroundColorSpan.class)[0].getBackgroundColor());
    }

    @Test
    public void customColourDialogColoursTheSelection() {
        write("", "paint me");
        click(R.id.imv_text_color_edit);
        click(R.id.imv_text_color_format_editor);
        // The selection is set after the colour bar opens and before the custom-colour button is
        // clicked, and covers "paint".
        body().setSelection(0, 5);
        click(R.id.imv_custom_text_color_edit);
        Dialog picker = dialog();
        // The colour the picker shows when it opens is read and then expected on the selection
        // after OK.
        int colour = ((ColorPickerView) picker.findViewById(R.id.colorPalettePickerView)).getColorEnvelope().getColor();
        picker.findViewById(R.id.card_ok_color_picker_view).performClick();
        // OK must both apply the colour and dismiss the picker.
        assertFalse(picker.isShowing());
        assertEquals(colour, body().getText().getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void templateIsAppendedAndShareSendsTheText() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // Template with primary key 1L; it is the only row, so it sits at list position 0.
                TemplateRecord template = r.createObject(TemplateRecord.class, 1L);
                template.setTitle("Todo");
                template.setBody("- one");
            });
        }
        EditorActivity activity = write("", "Plan");
        more(R.id.row_template_more_options);
        clickRow(dialog(), R.id.recycler_view_template_dialog, 0, 0);
        // The template body is appended after a blank line: "Plan" plus two newlines plus "- one".
        assertEquals("Plan\n\n- one", body().getText().toString());

        more(R.id.row_share_more_options);
        // Sharing starts a chooser; the actual send intent with the text is carried inside it
        // under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Plan\n\n- one", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galleryPictureGoesThroughTheCropScreenAndCanBeBlurred() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getCacheDir(), "picked.png");
        // A 40 by 80 cyan picture, so pixel (20, 40) is its centre and must be cyan once it
        // becomes the background.
        Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.CYAN);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the new note starts on the settings' default wallpaper, which a picked picture leaves in place
        File defaultWallpaper = new File(app.getFilesDir(), "default2.png");
        // The same picture is registered as the default wallpaper in PREFS_COLORS; the last
        // assertion checks that this file is still there after the note is saved.
        com.google.common.io.Files.copy(picture, defaultWallpaper);
        app.getSharedPreferences("PREFS_COLORS", 0).edit().putString("defaultWallpaper", defaultWallpaper.getPath()).commit();
        EditorActivity activity = write("", "picture");
        click(R.id.imv_background_edit);
        // Wallpaper row 0 opens the gallery with ACTION_PICK instead of downloading.
        clickRow(dialog(), R.id.recycler_view_wallpaper_note, 0, 0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        // After the picked picture comes back, the editor starts the crop screen; running that
        // screen for real gives a result intent that points at an actual cropped file.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity cropScreen = screens.build(com.yalantis.ucrop.UCropActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        BitmapDrawable wallpaper = (BitmapDrawable) activity.getWindow().getDecorView().getBackground();
        assertEquals(Color.CYAN, wallpaper.getBitmap().getPixel(20, 40));
        // a second crop whose output cannot be read keeps the wallpaper set above
        Intent cropped = shadowOf(cropScreen).getResultIntent();
        // The crop output is deleted and the same result is delivered again; the background from
        // the first crop must stay, and the saved wallpaper file must still exist later.
        assertTrue(new File(com.yalantis.ucrop.UCrop.getOutput(cropped).getPath()).delete());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, cropped);

        click(R.id.imv_background_edit);
        dialog().findViewById(R.id.imv_blur_background_select).performClick();
        idle();
        ((android.widget.SeekBar) dialog().findViewById(R.id.seek_bar_blur_wallpaper)).setProgress(40);
        idle();
        close();
        Note saved = note(1);
        assertEquals(10f, saved.getBlurRadius(), 0.01f);
        // The saved wallpaper lies under the app's files directory and exists, while the default
        // wallpaper file is left untouched.
        assertTrue(saved.getWallpaperPath().startsWith(activity.getFilesDir().getPath()));
        assertTrue(new File(saved.getWallpaperPath()).exists());
        assertTrue(defaultWallpaper.exists());
    }

    @Test
    public void emptyNoteIsNotSaved() {
        // A title alone, with a body of only spaces, counts as empty.
        write("Only a title", "   ");
        close();
        assertEquals(0, noteCount());
        // No toast at all is expected, not even one reporting that nothing was saved.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedNoteGoesToTrashAndStaysThere() {
        write("Old", "Throw me away");
        close();
        EditorActivity activity = open(1);
        click(R.id.imv_edit_mode);
        // The edit made before deleting must not be saved; the stored body keeps the old text.
        body().setText("Changed before deleting");
        more(R.id.row_delete_more_options);
        // Delete finishes the screen itself, so the lifecycle is driven down by hand instead of
        // through close(), which would click the close button.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(Note.class).equalTo("trash", true).findAll().size());
        }
        // The body is stored with markup, so tags are stripped before the plain text is compared.
        assertEquals("Throw me away", note(1).getBody().replaceAll("<[^>]*>", "").trim());
    }

    @Test
    public void editingKeepsArchivedLockedAndPriority() {
        write("", "Filed away");
        close();
        try (Realm realm = Realm.getDefaultInstance()) {
            // The flags are set directly in Realm between saves, so only the editor's second save
            // can change them.
            realm.executeTransaction(r -> {
                Note stored = r.where(Note.class).equalTo("id", 1L).findFirst();
                stored.setArchived(true);
                stored.setLocked(true);
                stored.setPriority(2);
            });
        }
        open(1);
        click(R.id.imv_edit_mode);
        body().setText("Filed away, edited");
        close();
        try (Realm realm = Realm.getDefaultInstance()) {
            // All three flags must survive an edit of the note.
            assertEquals(1, realm.where(Note.class).equalTo("archived", true).equalTo("locked", true)
                    .equalTo("priority", 2).findAll().size());
        }
    }

    @Test
    public void newNoteStaysOneNoteWhenTheScreenIsRecreated() {
        write("Draft", "Typed before turning");
        // Recreating simulates a configuration change; the new screen must keep working on the
        // same unsaved note rather than start a second one.
        controller.recreate();
        idle();
        body().append(" and after");
        close();
        assertEquals(1, noteCount());
        // The text typed before and after the recreation ends up in the one saved note.
        assertEquals("Typed before turning and after", note(1).getBody().replaceAll("<[^>]*>", "").trim());
    }

    @Test
    public void quoteOverATrailingEmptyLineAndUnnumberingLinesRenumbersTheRest() {
        write("", "a\n");
        click(R.id.imv_align_edit);
        // Offsets 0 to 2 cover "a", its newline and the empty line after it, and both lines get a
        // quote span.
        body().setSelection(0, 2);
        click(R.id.imv_quote_editor);
        assertEquals(2, body().getText().getSpans(0, body().length(), QuoteSpan.class).length);

        body().setText("a\nb\nc\nd");
        body().setSelection(0, body().length());
        click(R.id.imv_align_number_editor);
        // In "a\nb\nc\nd" the selection 1 to 4 runs from inside line "a" to the start of "c";
        // ending exactly at a line start does not include that line, so only "a" and "b" lose
        // their numbers.
        body().setSelection(1, 4);
        click(R.id.imv_align_number_editor);
        Editable text = body().getText();
        // The two remaining numbered lines keep a zero-width space in front, while the unnumbered
        // lines have theirs removed.
        assertEquals("a\nb\n\u200Bc\n\u200Bd", text.toString());
        NumberSpan[] numbers = text.getSpans(0, text.length(), NumberSpan.class);
        assertEquals(2, numbers.length);
        for (NumberSpan number : numbers)
            assertEquals(number.getNumber() == 1 ? 4 : 7, text.getSpanStart(number));
    }

    @Test
    public void exportWritesPdfAndPngOfTheText() throws Exception {
        // 45 lines in all: "Milk", "Bread and butter", then "item 3" to "item 45".
        StringBuilder text = new StringBuilder("Milk\nBread and butter");
        for (int i = 3; i <= 45; i++)
            text.append("\nitem ").append(i);
        write("List", text.toString());
        more(R.id.row_export_more_options);
        dialog().findViewById(R.id.card_export_pdf).performClick();
        more(R.id.row_export_more_options);
        dialog().findViewById(R.id.card_export_image).performClick();
        // Exactly the two exported files are expected in Downloads/pentanote; listing order is not
        // fixed, so the PDF is picked by its extension.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pentanote").listFiles();
        assertEquals(2, files.length);
        File pdf = files[0].getName().endsWith(".pdf") ? files[0] : files[1];
        File png = pdf == files[0] ? files[1] : files[0];
        // ISO-8859-1 maps each byte to one character, so the PDF operators can be searched as
        // text.
        String pdfText = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        // Two pages, and every line drawn as "(line ) Tj" with a trailing space, including those
        // on the second page.
        assertTrue(pdfText.contains("/Count 2"));
        for (String line : new String[]{"Milk", "Bread and butter", "item 38", "item 45"})
            assertTrue(line, pdfText.contains("(" + line + " ) Tj"));
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        // line n is drawn on baseline 50 + 30 (n - 1), scaled by 4, on a white page tall enough for all
        assertTrue(darkPixels(image, 4 * 40, 4 * 50) > 50);
        assertTrue(darkPixels(image, 4 * 70, 4 * 80) > darkPixels(image, 4 * 40, 4 * 50));
        assertTrue(darkPixels(image, 4 * 1360, 4 * 1370) > 50);
        assertEquals(0, darkPixels(image, 4 * 1380, image.getHeight()));
    }

    /**
     * Counts pixels whose red channel is below 128 in rows top up to bottom - 1 across the full
     * width; on the white page these are the drawn text.
     */
    private static int darkPixels(Bitmap image, int top, int bottom) {
        int dark = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (Color.red(image.getPixel(x, y)) < 128)
                    dark++;
        return dark;
    }

    @Test
    public void qrCodeDecodesToTheNoteText() throws Exception {
        // The é checks that text outside ASCII survives the QR encoding.
        write("", "Café list: milk, bread");
        more(R.id.row_qr_code_more_options);
        ImageView code = dialog().findViewById(R.id.imv_qr_code_note);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // The ARGB pixels are copied into an int array, the form RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("Café list: milk, bread", decoded);
    }

    @Test
    public void calendarDateFromTheSendersKeyIsSavedAndMarkedNoteStaysMarked() {
        // The date arrives as a long extra under the sender's key and must be saved unchanged.
        open(0, AppConstants.CALENDAR_DATE, "1735689600");
        body().setText("New year");
        close();
        assertEquals(1735689600L, note(1).getCalendarDate());

        try (Realm realm = Realm.getDefaultInstance()) {
            // The marked flag is set directly in Realm, so only the editor's later save could
            // clear it.
            realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 1L).findFirst().setMarked(true));
        }
        open(1);
        click(R.id.imv_edit_mode);
        body().setText("New year party");
        close();
        assertTrue(note(1).isMarked());
    }

    @Test
    public void linkNeedsASelectionAndGetsAScheme() {
        write("", "see the site");
        click(R.id.imv_align_edit);
        // An empty selection is refused with a toast and no dialog.
        body().setSelection(4, 4);
        click(R.id.imv_link_editor);
        assertEquals("Select the text to link", ShadowToast.getTextOfLatestToast());

        // Offsets 8 to 12 cover "site".
        body().setSelection(8, 12);
        click(R.id.imv_link_editor);
        Dialog link = dialog();
        ((EditText) link.findViewById(R.id.et_url_link_dialog)).setText("example.com");
        link.findViewById(R.id.card_ok_link_dialog).performClick();
        LinkSpan[] spans = body().getText().getSpans(8, 12, LinkSpan.class);
        assertEquals("https://example.com", spans[0].getURL());
        assertTrue(spans[0].isUnderline());

        body().setSelection(8, 12);
        // Linking the same range again removes the link instead of adding a second one.
        click(R.id.imv_link_editor);
        assertEquals(0, body().getText().getSpans(0, 12, LinkSpan.class).length);
    }

    @Test
    public void undoAndRedoTypedTextButNotTheLoadedNote() {
        write("", "Loaded");
        close();
        open(1);
        click(R.id.imv_edit_mode);
        // Focus is asserted first so the appends below are recorded as typing.
        assertTrue(body().requestFocus());
        body().getText().append(" text");
        body().getText().append(" more");
        click(R.id.imv_undo_edit);
        assertEquals("Loaded text", body().getText().toString());
        // Two undos remove " more" and " text"; the extra third undo must leave "Loaded", since
        // loading the note is not an undoable step.
        click(R.id.imv_undo_edit);
        click(R.id.imv_undo_edit);
        assertEquals("Loaded", body().getText().toString());
        click(R.id.imv_redo_edit);
        assertEquals("Loaded text", body().getText().toString());
        click(R.id.imv_emoji_edit);
        // The emoji button must leave the focus on the body.
        assertTrue(body().hasFocus());
    }

    @Test
    public void speechResultIsAppended() {
        EditorActivity activity = write("", "Buy");
        more(R.id.row_speech_more_options);
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                android.speech.RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("milk"))));
        // The first recognised phrase is appended after a space.
        assertEquals("Buy milk", body().getText().toString());
    }

    @Test
    public void bannerUnlessSubscribedAndAdCounterOnFinish() {
        // An array, because the anonymous receiver can only write into an effectively final
        // variable.
        boolean[] counted = {false};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        counted[0] = true;
                    }
                }, new android.content.IntentFilter("com.pentanote.ACTION_AD_COUNTER_UPDATED"));
        EditorActivity activity = open(0);
        android.widget.FrameLayout ads = activity.findViewById(R.id.frame_ad_view_container_editor);
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // Opening the screen alone does not send the ad-counter broadcast; only finishing it does.
        assertFalse(counted[0]);
        close();
        assertTrue(counted[0]);

        // Once the subscription flag is stored in PREFS_PREMIUM, a newly opened screen hides the
        // ad container.
        app.util.AppHelper.setSubscriptionState(RuntimeEnvironment.getApplication()
                .getSharedPreferences("PREFS_PREMIUM", 0), true);
        activity = open(0);
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.frame_ad_view_container_editor).getVisibility());
        assertNotNull(activity);
    }

    @Test
    public void pdfExportDrawsEveryWrappedLineInsideItsPage() throws Exception {
        // 30 paragraphs, each long enough to wrap once, so 60 drawn lines spread over two pages
        // are expected.
        StringBuilder text = new StringBuilder("paragraph 1 is long enough to wrap onto a second line of the page");
        for (int i = 2; i <= 30; i++)
            text.append("\nparagraph ").append(i).append(" is long enough to wrap onto a second line of the page");
        write("", text.toString());
        more(R.id.row_export_more_options);
        dialog().findViewById(R.id.card_export_pdf).performClick();
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pentanote").listFiles()[0];
        String pdfText = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(pdfText.contains("/Count 2"));
        // "x y Td (text) Tj" per line, y measured up from the bottom of the 600-point page
        java.util.regex.Matcher drawn = java.util.regex.Pattern.compile(" ([-0-9.]+) Td \\((.*?)\\) Tj").matcher(pdfText);
        int lines = 0;
        for (; drawn.find(); lines++)
            assertTrue(drawn.group(2), Float.parseFloat(drawn.group(1)) > 0);
        assertEquals(60, lines);
    }
}
