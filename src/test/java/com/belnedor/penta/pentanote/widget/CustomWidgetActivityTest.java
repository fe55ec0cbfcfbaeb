/*
 * Drives CustomWidgetActivity end to end. open builds the screen, creates a widget through the
 * manager got from that screen, and passes a note plus either that widget id or -1 through
 * newIntent before running setup. Tests then click rows in the colour and wallpaper lists, use the
 * blur, image-size and custom-colour dialogs, press the add card, and read back both the
 * per-widget keys in "prefs_note" and the views the shadow manager rendered. Wallpapers come from
 * a LocalDownloadServer started once for the class. Downloads finish asynchronously, so waitUntil
 * polls while idling the main looper.
 */
package com.belnedor.penta.pentanote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.skydoves.colorpickerview.ColorPickerView;
import com.yalantis.ucrop.UCropActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.util.AppHelper;
import app.util.WarningDialog;
import downloadserver.LocalDownloadServer;
import model.NoteData;

/** A note is put on the home screen through the widget customizer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomWidgetActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();

    /**
     * Shared by every test in the class: started before the first test and stopped after the last.
     */
    private static LocalDownloadServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The screen stores each widget's settings here under keys ending in the widget id, for
     * example "alpha_widget" + widgetId.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("prefs_note", Context.MODE_PRIVATE);
    private ShadowAppWidgetManager widgets;
    private Activity activity;
    private int widgetId;
    /**
     * Filled from R.array.arr_color_apply in setUp. Choosing row n of the colour list is expected
     * to save palette[n], so row 3 saves palette[3].
     */
    private int[] palette;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalDownloadServer.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        // The field is static and failedDownloadIsReported points it elsewhere, so it is reset
        // here before every test. The screen formats %s into this pattern to build each wallpaper
        // URL.
        CustomWidgetActivity.wallpaperUrlFormat = server.baseUrl() + "/widget/%s";
        palette = context.getResources().getIntArray(R.array.arr_color_apply);
    }

    @Test
    public void textNoteWidgetWithColorWallpaperBlurAndTransparency() throws Exception {
        // true hands the created widget id to the screen, so pressing add configures that widget
        // and finishes the screen instead of trying to pin a new one.
        open(note("Groceries", "Bread and butter", 5, false, null), true);
        assertEquals("Groceries", text(activity.getWindow().getDecorView(), R.id.tv_title_note_custom_widget));

        clickRow(activity, R.id.recycler_view_color_custom_widget, 3);
        clickRow(activity, R.id.recycler_view_wallpaper_custom_widget, 1);
        View background = activity.findViewById(R.id.linear_layout_custom_widget);
        // Row 1 downloads its image from the local server, so the background becomes a
        // BitmapDrawable only once the download completes.
        waitUntil(() -> background.getBackground() instanceof BitmapDrawable);

        activity.findViewById(R.id.imv_blur_image_custom_widget).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_blur_wallpaper)).setProgress(40);
        // Blur progress 40 is expected back as a stored radius of 10.
        ShadowDialog.getLatestDialog().dismiss();
        ((SeekBar) activity.findViewById(R.id.seek_bar_transparency_custom_widget)).setProgress(30);
        // Transparency progress 30 is expected back as alpha 0.7, which matches 1 - 30/100.
        activity.findViewById(R.id.card_add_custom_widget).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(palette[3], prefs.getInt("apply_color_widget" + widgetId, 0));
        assertEquals(10f, prefs.getFloat("blur_radius_widget" + widgetId, 0), 0.01f);
        assertEquals(0.7f, prefs.getFloat("alpha_widget" + widgetId, 0), 0.01f);
        View widget = widgets.getViewFor(widgetId);
        // The background image view is shown because a wallpaper was chosen.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imv_background_widget).getVisibility());
        assertEquals("Bread and butter", text(widget, R.id.tv_body_widget));

        // The text editor saves the note through AppHelper, which redraws the widget.
        AppHelper.updateWidgetsForPosition(activity, prefs, 5, "Groceries", "Bread, butter, jam", null);
        // The widget is bound to note 5, so this update for position 5 redraws it with the new
        // body.
        assertEquals("Bread, butter, jam", text(widgets.getViewFor(widgetId), R.id.tv_body_widget));

        widgets.getViewFor(widgetId).findViewById(R.id.note_layout_widget).performClick();
        // The widget's click is recorded on the application, not on the customizer screen, so the
        // intent is read from the application's shadow.
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("com.belnedor.penta.pentanote.editor.text.EditorActivity", opened.getComponent().getClassName());
        // The note id travels as a long "position_id" extra.
        assertEquals(5L, opened.getLongExtra("position_id", -1));
    }

    @Test
    public void checklistWidgetStrikesTickedItems() {
        open(note("Shopping", "\u2022 Milk\n\u2022 Eggs", 8, true, Arrays.asList(9, 13)), true);
        clickRow(activity, R.id.recycler_view_color_custom_widget, 2);
        activity.findViewById(R.id.frame_white_text_color_custom_widget).performClick();
        // The h4 size option is expected to be stored as text size 20.
        activity.findViewById(R.id.tv_size_h4_custom_widget).performClick();
        activity.findViewById(R.id.card_add_custom_widget).performClick();

        View widget = widgets.getViewFor(widgetId);
        TextView bodyView = widget.findViewById(R.id.tv_body_widget);
        assertEquals(Color.WHITE, bodyView.getCurrentTextColor());
        assertEquals(20, prefs.getInt("text_size_widget" + widgetId, 0));
        assertEquals("Shopping", text(widget, R.id.tv_title_widget));
        Spanned body = (Spanned) bodyView.getText();
        StrikethroughSpan strike = body.getSpans(0, body.length(), StrikethroughSpan.class)[0];
        assertEquals("Eggs", body.subSequence(body.getSpanStart(strike), body.getSpanEnd(strike)).toString());

        widget.findViewById(R.id.note_layout_widget).performClick();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("com.belnedor.penta.pentanote.editor.checklist.CheckListActivity", opened.getComponent().getClassName());
        assertEquals(8L, opened.getLongExtra("position_id", -1));
        // A checklist widget also passes its widget id to CheckListActivity; the text-note test
        // checks only the note id.
        assertEquals(widgetId, opened.getIntExtra("app_widget_id", -1));
    }

    /**
     * Opens the customizer for a widget already on the home screen. Under Robolectric each context
     * has its own AppWidgetManager, so the widget is created in the screen's.
     */
    @Test
    public void newWidgetIsStagedAndALauncherThatCannotPinIsExplained() {
        // false passes -1, so the screen treats this as a new widget. The add card then shows a
        // WarningDialog and leaves the screen open.
        open(note("Ideas", "Paint the fence", 3, false, null), false);
        activity.findViewById(R.id.card_add_custom_widget).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
        assertFalse(activity.isFinishing());
        // The note is staged under these keys. WidgetReceiver reads the same keys in
        // NoteAppWidgetTest when it binds a pinned widget.
        SharedPreferences staged = context.getSharedPreferences("pref_note_widget_temp", Context.MODE_PRIVATE);
        assertEquals("Ideas", staged.getString("title_widget_temp", ""));
        assertEquals(3L, staged.getLong("note_id_widget_temp", -1));
    }

    @Test
    public void blurAndImageSizeNeedAWallpaperAndBlurNeedsNoTransparency() throws Exception {
        open(note("Groceries", "Bread", 5, false, null), true);
        activity.findViewById(R.id.imv_blur_image_custom_widget).performClick();
        // With no wallpaper chosen, both blur and image size only show a toast and open nothing.
        assertEquals(context.getString(R.string.toast_warning_set_wallpaper), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.relative_layout_image_size_custom_widget).performClick();
        assertEquals(context.getString(R.string.toast_set_wallpaper_image_quality), ShadowToast.getTextOfLatestToast());

        // A wallpaper already downloaded is applied without the network.
        Bitmap image = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // The PNG is written under the file name the click below expects to find, so the wallpaper
        // is applied from disk.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "widget_default2.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        clickRow(activity, R.id.recycler_view_wallpaper_custom_widget, 2);
        ((SeekBar) activity.findViewById(R.id.seek_bar_transparency_custom_widget)).setProgress(50);
        activity.findViewById(R.id.imv_blur_image_custom_widget).performClick();
        // With transparency at 50, blur is refused and the toast asks for transparency to be reset
        // first.
        assertEquals(context.getString(R.string.toast_reset_transparency_blur), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.relative_layout_image_size_custom_widget).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio_group_image_size)).check(3);
        assertEquals("Large (800 px)", text(activity.getWindow().getDecorView(), R.id.tv_image_size_custom_widget));

        activity.findViewById(R.id.imv_clear_image_custom_widget).performClick();
        // Clearing the image removes the background and also resets transparency to 0.
        assertNull(activity.findViewById(R.id.linear_layout_custom_widget).getBackground());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seek_bar_transparency_custom_widget)).getProgress());
    }

    @Test
    public void galleryPictureIsCroppedIntoTheWallpaper() throws Exception {
        // The source picture is written to the cache directory so Uri.fromFile can return it as
        // the gallery pick.
        File picture = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(note("Groceries", "Bread", 5, false, null), true);
        clickRow(activity, R.id.recycler_view_wallpaper_custom_widget, 0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning the pick result makes the screen start the crop intent read next.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The crop screen is run for real, and its own result code and intent are fed back to the
        // customizer.
        Activity cropScreen = screens.build(UCropActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // a second crop whose output cannot be read keeps the wallpaper set above
        Intent cropped = shadowOf(cropScreen).getResultIntent();
        // The delete must succeed, or the replay below would not be feeding back a missing output
        // file.
        assertTrue(new File(com.yalantis.ucrop.UCrop.getOutput(cropped).getPath()).delete());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, cropped);
        activity.findViewById(R.id.card_add_custom_widget).performClick();

        // A gallery wallpaper is expected to store id 2024 and a path to a file that still exists
        // after the crop.
        assertEquals(2024, prefs.getInt("wallpaper_id_widget" + widgetId, -1));
        assertTrue(new File(prefs.getString("custom_wallpaper_path_widget" + widgetId, "")).isFile());
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.imv_background_widget).getVisibility());
    }

    @Test
    public void customColorPaintsTheTitleBar() throws Exception {
        open(note("Groceries", "Bread", 5, false, null), true);
        // The picker is not expected to return exactly Color.BLUE, so only the blue and red
        // channels are bounded, and later checks compare against the value it did return.
        int blue = pickCustomColor(Color.BLUE);
        assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 80);
        activity.findViewById(R.id.card_add_custom_widget).performClick();

        assertEquals(blue, prefs.getInt("custom_color_widget" + widgetId, -1));
        View title = widgets.getViewFor(widgetId).findViewById(R.id.frame_title_widget);
        assertEquals(blue, ((ColorDrawable) title.getBackground()).getColor());

        // Opaque white is a pick like any other.
        open(note("Groceries", "Bread", 5, false, null), true);
        // Blue is picked first so that white replaces an earlier custom colour rather than being
        // the first pick.
        pickCustomColor(Color.BLUE);
        assertEquals(Color.WHITE, pickCustomColor(Color.WHITE));
        activity.findViewById(R.id.card_add_custom_widget).performClick();
        // Unlike the fallback -1 above, 0 here differs from white only in alpha. A missing key
        // therefore still fails the check.
        assertEquals(Color.WHITE, prefs.getInt("custom_color_widget" + widgetId, 0));
        title = widgets.getViewFor(widgetId).findViewById(R.id.frame_title_widget);
        assertEquals(Color.WHITE, ((ColorDrawable) title.getBackground()).getColor());
    }

    /**
     * Opens the custom-colour dialog, idles so it is shown, selects the colour and confirms. The
     * picker's final colour is returned as the value the screen is expected to save.
     */
    private int pickCustomColor(int color) throws Exception {
        activity.findViewById(R.id.imv_custom_color_custom_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickerView picker = dialog.findViewById(R.id.color_picker_view_custom_color);
        picker.selectByHsvColor(color);
        dialog.findViewById(R.id.card_ok_custom_color).performClick();
        return picker.getColor();
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // The download is pointed at an address this test expects to fail.
        CustomWidgetActivity.wallpaperUrlFormat = "http://127.0.0.1:1/widget/%s";
        open(note("Groceries", "Bread", 5, false, null), true);
        clickRow(activity, R.id.recycler_view_wallpaper_custom_widget, 3);
        // Any toast ends the wait; the next line checks that it is the download-failure text.
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(context.getString(R.string.toast_failed_download_wallpaper), ShadowToast.getTextOfLatestToast());
        // A failed download leaves the background unset.
        assertNull(activity.findViewById(R.id.linear_layout_custom_widget).getBackground());
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each
     * round so results posted back from other threads are delivered. The final assert fails the
     * test if the condition never held.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Setup is held back until the intent is set, because setup runs onCreate, which reads it.
     * Each call creates a new widget and replaces activity, widgets and widgetId, so a second open
     * in one test works on a fresh widget.
     */
    private Activity open(NoteData note, boolean forExistingWidget) {
        ActivityController<CustomWidgetActivity> controller = screens.build(CustomWidgetActivity.class);
        activity = controller.get();
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
        widgetId = widgets.createWidget(NoteAppWidget.class, R.layout.widget_note);
        activity.setIntent(CustomWidgetActivity.newIntent(context, note, forExistingWidget ? widgetId : -1));
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Every note starts with palette[1] as its colour. Strike indexes are copied into a new
     * ArrayList only when given.
     */
    private NoteData note(String title, String body, long id, boolean checklist, java.util.List<Integer> strikes) {
        NoteData note = new NoteData();
        note.setTitle(title);
        note.setBody(body);
        note.setNoteId(id);
        note.setChecklist(checklist);
        note.setApplyColor(palette[1]);
        if (strikes != null) note.setStrikethroughIndexes(new ArrayList<>(strikes));
        return note;
    }

    private static void clickRow(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be on screen. Idling afterwards runs what the click queued.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
