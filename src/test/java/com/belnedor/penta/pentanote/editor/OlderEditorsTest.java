/*
 * Robolectric tests open EditorActivity and CheckListActivity with the position_id and
 * is_edit_mode extras, and exercise the FloatingWidgetNote service. Notes are seeded through
 * TestNotes. Each test edits through the screen, then runs the lifecycle down to destroy, where
 * the save shows up. The result is read with the same query as the main list. swatch and
 * findEditText search a dialog's view tree depth-first for the first view of a type, since those
 * views are not looked up by id.
 */
package com.belnedor.penta.pentanote.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.TestNotes;
import com.belnedor.penta.pentanote.color.picker.ColorPickerSwatch;
import com.belnedor.penta.pentanote.main.FloatingWidgetNote;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import model.CheckListItem;
import model.Note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older editor screens, started with the extras they read, and the floating note button. */
@RunWith(RobolectricTestRunner.class)
public class OlderEditorsTest {
    @Rule public final OpenScreens screens = new OpenScreens();

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("position_id", id).putExtra("is_edit_mode", false);
        ActivityController<T> controller = screens.build(screen, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main list's query (MainActivity): not trashed, calendarDate 0, newest first. */
    private static Note firstOfMainList(Realm realm) {
        RealmResults<Note> list = realm.where(Note.class).equalTo("trash", false)
                .equalTo("calendarDate", 0).sort("date", Sort.DESCENDING).findAll();
        assertEquals(2, list.size());
        return list.first();
    }

    private static ColorPickerSwatch swatch(View view) {
        // The first swatch found depth-first is the first colour, which is why the saved colour is
        // compared with arr_color_apply[0].
        if (view instanceof ColorPickerSwatch) return (ColorPickerSwatch) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ColorPickerSwatch found = swatch(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void textEditorOpensANoteEditsItAndSavesItToTheTopOfTheMainList() {
        Realm realm = Realm.getDefaultInstance();
        // Note 1 starts at date 100, below note 2 at 200, so it can come first after the edit only
        // if saving gives it a later date.
        TestNotes.add(realm, 1, "Shopping", "Milk", 100);
        TestNotes.add(realm, 2, "Later", "Newer note", 200);

        ActivityController<EditorActivity> controller = open(EditorActivity.class, 1);
        EditorActivity activity = controller.get();
        EditText title = activity.findViewById(R.id.etTitle);
        EditText body = activity.findViewById(R.id.etBody);
        assertEquals("Shopping", title.getText().toString());
        assertEquals("Milk", body.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imv_edit_mode).getVisibility());

        activity.findViewById(R.id.imv_edit_mode).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rEmojiBar).getVisibility());
        body.requestFocus();
        body.append(" and bread");
        // Undo takes away the appended text and redo puts it back, which shows both steps share
        // one history.
        activity.findViewById(R.id.imv_undo_edit).performClick();
        assertEquals("Milk", body.getText().toString());
        activity.findViewById(R.id.imv_redo_edit).performClick();
        assertEquals("Milk and bread", body.getText().toString());

        activity.findViewById(R.id.imv_background_edit).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        swatch(picker.getWindow().getDecorView()).performClick();
        idle();
        // Saving happens as the screen is torn down, and the Saved toast confirms it.
        controller.pause().stop().destroy();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        Note top = firstOfMainList(realm);
        assertEquals(1, top.getId());
        assertEquals("Shopping", top.getTitle());
        assertEquals("Milk and bread", top.getBody());
        assertEquals(activity.getResources().getIntArray(R.array.arr_color_apply)[0], top.getColor());
        assertFalse(top.isCheckList());
        realm.close();
    }

    @Test
    public void checklistOpensAListTicksAndAddsItemsAndSavesItToTheTopOfTheMainList() {
        Realm realm = Realm.getDefaultInstance();
        // "x Eggs" is stored ticked; Milk starts unticked.
        TestNotes.addChecklist(realm, 1, "Groceries", 100, "Milk", "x Eggs");
        TestNotes.add(realm, 2, "Later", "Newer note", 200);

        ActivityController<CheckListActivity> controller = open(CheckListActivity.class, 1);
        CheckListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listCheck);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Groceries", ((EditText) activity.findViewById(R.id.etTitleList)).getText().toString());

        // Clicking row 0 ticks Milk, so the saved list starts "x Milk;x Eggs".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.imv_add_checklist).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("Bread");
        // Neutral adds the item and keeps the dialog open. Whitespace-only input adds nothing, so
        // the count goes from 2 to 4 with only Bread and Jam.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(dialog.isShowing());
        input.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        input.setText("Jam");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, list.getAdapter().getCount());
        controller.pause().stop().destroy();

        Note top = firstOfMainList(realm);
        assertEquals(1, top.getId());
        assertTrue(top.isCheckList());
        StringBuilder items = new StringBuilder();
        for (CheckListItem item : top.getCheckListItems())
            items.append(item.isChecked() ? "x " : "").append(item.getText()).append(';');
        assertEquals("x Milk;x Eggs;Bread;Jam;", items.toString());
        realm.close();
    }

    @Test
    public void newNoteAndNewListAreSavedOnceWhenTheirScreenIsRecreated() {
        // -1 opens a new text note with nothing stored yet.
        ActivityController<EditorActivity> editor = open(EditorActivity.class, -1);
        ((EditText) editor.get().findViewById(R.id.etBody)).setText("Draft");
        // Recreation keeps the typed draft. The counts at the end, one plain note and one
        // checklist, show that recreating a screen does not save a second copy.
        editor.recreate();
        idle();
        assertEquals("Draft", ((EditText) editor.get().findViewById(R.id.etBody)).getText().toString());
        editor.pause().stop().destroy();

        ActivityController<CheckListActivity> checklist = open(CheckListActivity.class, -1);
        checklist.get().findViewById(R.id.imv_add_checklist).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Milk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        checklist.recreate();
        idle();
        ListView list = checklist.get().findViewById(R.id.listCheck);
        assertEquals(1, list.getAdapter().getCount());
        checklist.pause().stop().destroy();

        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(Note.class).equalTo("checkList", false).findAll().size());
        assertEquals(1, realm.where(Note.class).equalTo("checkList", true).findAll().size());
        realm.close();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void floatingNoteButtonShowsWhileRunningAndAnOlderEditorStopsIt() {
        // Without overlay permission the service is not running after create.
        ServiceController<FloatingWidgetNote> refused = Robolectric.buildService(FloatingWidgetNote.class).create();
        assertFalse(FloatingWidgetNote.isRunning());
        refused.destroy();

        // Once drawing over other apps is allowed, creating the service marks it running.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingWidgetNote> service = Robolectric.buildService(FloatingWidgetNote.class).create();
        assertTrue(FloatingWidgetNote.isRunning());

        // Opening an older editor stops the floating service, even for id 5, which has no stored
        // note. The next stopped-service intent names that service.
        open(EditorActivity.class, 5);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(FloatingWidgetNote.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(FloatingWidgetNote.isRunning());
    }
}
