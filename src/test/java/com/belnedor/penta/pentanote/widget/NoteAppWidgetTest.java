/*
 * Checks NoteAppWidget through stored preferences alone. setUp creates a widget in the
 * application's AppWidgetManager and saves settings binding it to checklist note 7. The tests then
 * edit, tap, unbind or pin it through AppHelper, NoteAppWidget and WidgetReceiver, and read the
 * views the shadow manager holds. The bound widget's state lives in "prefs_note"; pinning also
 * reads the staged keys in "pref_note_widget_temp".
 */
package com.belnedor.penta.pentanote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.widget.receiver.WidgetReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

import app.util.AppHelper;
import model.CheckListItem;
import model.NoteData;

/** A note put on the home screen follows the note's edits and deletion, and opens it on tap. */
@RunWith(RobolectricTestRunner.class)
public class NoteAppWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("prefs_note", Context.MODE_PRIVATE);
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The new widget has no settings until saveWidgetSettings below writes them.
        widgetId = widgets.createWidget(NoteAppWidget.class, R.layout.widget_note);
        NoteData settings = new NoteData();
        settings.setTitle("Shopping");
        settings.setNoteId(7);
        settings.setChecklist(true);
        settings.setApplyColor(0xFFFFFFFF);
        // The settings are written under keys carrying this widget's id. That is how the AppHelper
        // calls in the tests find the widget from note id 7.
        NoteAppWidget.saveWidgetSettings(prefs, widgetId, settings);
    }

    @Test
    public void checklistEditsReachTheWidget() {
        // The body is null and the items are given, so the widget builds its body from the
        // checklist items.
        AppHelper.updateWidgetsForPosition(context, prefs, 7, "Shopping list", null,
                Arrays.asList(item("Milk", false), item("Eggs", true)));

        View view = widgets.getViewFor(widgetId);
        assertEquals("Shopping list", text(view, R.id.tv_title_widget).toString());
        Spanned body = (Spanned) text(view, R.id.tv_body_widget);
        // Each item becomes a bullet, a space and its text, joined by newlines. Only the ticked
        // "Eggs" is struck, from index 9 to 13.
        assertEquals("\u2022 Milk\n\u2022 Eggs", body.toString());
        StrikethroughSpan strike = body.getSpans(0, body.length(), StrikethroughSpan.class)[0];
        assertEquals("Eggs", body.subSequence(body.getSpanStart(strike), body.getSpanEnd(strike)).toString());
    }

    @Test
    public void tapOpensTheNoteInTheChecklistEditor() {
        // The widget is drawn from the stored settings first, so the tapped layout has a click
        // action to fire.
        NoteAppWidget.updateWidgetFromPreferences(context, AppWidgetManager.getInstance(context), widgetId, prefs);
        widgets.getViewFor(widgetId).findViewById(R.id.note_layout_widget).performClick();
        Intent intent = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("com.belnedor.penta.pentanote.editor.checklist.CheckListActivity", intent.getComponent().getClassName());
        // The note id arrives as a long extra; the widget id comes as an int extra alongside it.
        assertEquals(7L, intent.getLongExtra("position_id", -1));
        assertEquals(widgetId, intent.getIntExtra("app_widget_id", -1));
    }

    @Test
    public void deletingTheNoteUnbindsTheWidget() {
        // Exactly one widget is bound to note 7 before the refresh.
        assertEquals(1, AppHelper.getWidgetIdsForPosition(context, prefs, 7).size());
        // This refresh stands for deleting the note. Afterwards no widget is bound to position 7,
        // and the body shows the no-note text.
        AppHelper.refreshWidgetsByPosition(context, prefs, 7);

        assertTrue(AppHelper.getWidgetIdsForPosition(context, prefs, 7).isEmpty());
        assertEquals(context.getString(R.string.widget_no_note),
                text(widgets.getViewFor(widgetId), R.id.tv_body_widget).toString());
    }

    @Test
    public void pinnedWidgetTakesTheCustomizerSettings() {
        // A second, unconfigured widget plays the freshly pinned one.
        int pinned = widgets.createWidget(NoteAppWidget.class, R.layout.widget_note);
        // commit writes the staged values before the receiver runs.
        context.getSharedPreferences("pref_note_widget_temp", Context.MODE_PRIVATE).edit()
                .putString("title_widget_temp", "Ideas").putLong("note_id_widget_temp", 9).commit();
        // The intent carries no data. The assertions show the staged note id 9 and title "Ideas"
        // reaching the pinned widget.
        new WidgetReceiver().onReceive(context, new Intent());

        assertEquals(9L, prefs.getLong("position_id" + pinned, -1));
        assertEquals("Ideas", text(widgets.getViewFor(pinned), R.id.tv_title_widget).toString());
    }

    private static CheckListItem item(String text, boolean checked) {
        CheckListItem item = new CheckListItem();
        item.setText(text);
        item.setChecked(checked);
        return item;
    }

    /**
     * Returns the CharSequence itself rather than a String so callers can read its spans.
     */
    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
