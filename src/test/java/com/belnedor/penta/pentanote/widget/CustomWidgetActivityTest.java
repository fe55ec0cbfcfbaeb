package com.belnedor.penta.pentanote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.util.AppHelper;
import downloadserver.LocalDownloadServer;
import model.NoteData;

/** A note is put on the home screen through the widget customizer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomWidgetActivityTest {

    private static LocalDownloadServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("prefs_note", Context.MODE_PRIVATE);
    private ShadowAppWidgetManager widgets;
    private Activity activity;
    private int widgetId;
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
        CustomWidgetActivity.wallpaperUrlFormat = server.baseUrl() + "/widget/%s";
        palette = context.getResources().getIntArray(R.array.arr_color_apply);
    }

    @Test
    public void textNoteWidgetWithColorWallpaperBlurAndTransparency() throws Exception {
        open(note("Groceries", "Bread and butter", 5, false, null));
        assertEquals("Groceries", text(activity.getWindow().getDecorView(), R.id.tv_title_note_custom_widget));

        clickRow(activity, R.id.recycler_view_color_custom_widget, 3);
        clickRow(activity, R.id.recycler_view_wallpaper_custom_widget, 1);
        View background = activity.findViewById(R.id.linear_layout_custom_widget);
        for (int i = 0; i < 100 && !(background.getBackground() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(background.getBackground() instanceof BitmapDrawable);

        activity.findViewById(R.id.imv_blur_image_custom_widget).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_blur_wallpaper)).setProgress(40);
        ShadowDialog.getLatestDialog().dismiss();
        ((SeekBar) activity.findViewById(R.id.seek_bar_transparency_custom_widget)).setProgress(30);
        activity.findViewById(R.id.card_add_custom_widget).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(palette[3], prefs.getInt("apply_color_widget" + widgetId, 0));
        assertEquals(10f, prefs.getFloat("blur_radius_widget" + widgetId, 0), 0.01f);
        assertEquals(0.7f, prefs.getFloat("alpha_widget" + widgetId, 0), 0.01f);
        View widget = widgets.getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imv_background_widget).getVisibility());
        assertEquals("Bread and butter", text(widget, R.id.tv_body_widget));

        // The text editor saves the note through AppHelper, which redraws the widget.
        AppHelper.updateWidgetsForPosition(activity, prefs, 5, "Groceries", "Bread, butter, jam", null);
        assertEquals("Bread, butter, jam", text(widgets.getViewFor(widgetId), R.id.tv_body_widget));

        widgets.getViewFor(widgetId).findViewById(R.id.note_layout_widget).performClick();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("com.belnedor.penta.pentanote.editor.text.EditorActivity", opened.getComponent().getClassName());
        assertEquals(5L, opened.getLongExtra("position_id", -1));
    }

    @Test
    public void checklistWidgetStrikesTickedItems() {
        open(note("Shopping", "\u2022 Milk\n\u2022 Eggs", 8, true, Arrays.asList(9, 13)));
        clickRow(activity, R.id.recycler_view_color_custom_widget, 2);
        activity.findViewById(R.id.card_add_custom_widget).performClick();

        View widget = widgets.getViewFor(widgetId);
        assertEquals("Shopping", text(widget, R.id.tv_title_widget));
        Spanned body = (Spanned) ((TextView) widget.findViewById(R.id.tv_body_widget)).getText();
        StrikethroughSpan strike = body.getSpans(0, body.length(), StrikethroughSpan.class)[0];
        assertEquals("Eggs", body.subSequence(body.getSpanStart(strike), body.getSpanEnd(strike)).toString());

        widget.findViewById(R.id.note_layout_widget).performClick();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("com.belnedor.penta.pentanote.editor.checklist.CheckListActivity", opened.getComponent().getClassName());
        assertEquals(8L, opened.getLongExtra("position_id", -1));
        assertEquals(widgetId, opened.getIntExtra("app_widget_id", -1));
    }

    /**
     * Opens the customizer for a widget already on the home screen. Under Robolectric each context
     * has its own AppWidgetManager, so the widget is created in the screen's.
     */
    private Activity open(NoteData note) {
        ActivityController<CustomWidgetActivity> controller = Robolectric.buildActivity(CustomWidgetActivity.class);
        activity = controller.get();
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
        widgetId = widgets.createWidget(NoteAppWidget.class, R.layout.widget_note);
        activity.setIntent(CustomWidgetActivity.newIntent(context, note, widgetId));
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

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
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
