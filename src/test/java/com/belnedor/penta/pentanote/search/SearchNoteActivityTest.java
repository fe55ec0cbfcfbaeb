/*
 * Robolectric tests for the search screen. Notes go into the default Realm either directly through
 * the TestNotes helpers or by typing them into the text editor and closing it. Search is opened
 * the way a user opens it, from the main screen's search card. Each check types into the search
 * field, idles the main looper so the filter runs, and lays out the RecyclerView so rows bind
 * before titles are read.
 */
package com.belnedor.penta.pentanote.search;

import static com.belnedor.penta.pentanote.TestNotes.add;
import static com.belnedor.penta.pentanote.TestNotes.addChecklist;
import static com.belnedor.penta.pentanote.TestNotes.trash;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.main.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SearchNoteActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();
    /**
     * One Realm per test, since JUnit builds a new instance of the class for every test method;
     * tearDown closes it.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @After
    public void tearDown() {
        realm.close();
    }

    @Test
    public void findsNotesByAWordAndNoneForAnEmptyWord() {
        // Expected matches for "MILK" are note 1 (body) and note 2 (title) but not note 4, whose
        // body also has "milk" but which is trashed, so matching ignores case and skips the trash.
        add(realm, 1, "Groceries", "milk and eggs", 100);
        add(realm, 2, "Milk run", "before 8", 200);
        add(realm, 3, "Other", "nothing here", 300);
        trash(realm, add(realm, 4, "Old", "sour milk", 400));

        SearchNoteActivity search = openSearch();
        EditText word = search.findViewById(R.id.edt_search_note);
        RecyclerView list = search.findViewById(R.id.rcv_search_note);
        View noResult = search.findViewById(R.id.tv_no_search_result);

        word.setText("MILK");
        shadowOf(Looper.getMainLooper()).idle();
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is expected to be "Milk run", the note with id 2, not "Groceries".
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Milk run", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());

        // Tapping the row starts the editor; the intent must carry the note's id (2) and a date
        // extra of zero.
        first.performClick();
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals(2, editor.getLongExtra("position_id", -1));
        assertEquals(0, editor.getLongExtra(app.calendar.CalendarDialog.DATE_EXTRA, -1));

        // No looper idle follows these two changes, so the test expects the list to empty at once:
        // a blank word shows nothing and keeps the no-result view hidden, while an unmatched word
        // shows it.
        word.setText("  ");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, noResult.getVisibility());
        word.setText("zebra");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noResult.getVisibility());
    }

    @Test
    public void matchesTheShownTextNotTheMarkupAndChecklistItems() {
        // These notes are saved through the editor, so they are stored the way the editor stores
        // text. That the searches for "span" and "color" find nothing shows the search looks at
        // the shown words, not the stored markup.
        write("Shopping", "tomatoes and bread");
        write("Garden plan", "plant tomatoes");
        write("Work", "finish the letter");
        addChecklist(realm, 4, "Groceries", 400, "rice", "beans");
        SearchNoteActivity search = openSearch();

        // "p" matches "Garden plan" (plan, plant) and "Shopping", but not "Work" (finish the
        // letter) or the checklist "Groceries" (rice, beans).
        assertEquals(Arrays.asList("Garden plan", "Shopping"), titles(search, "tomatoes"));
        assertEquals(Arrays.asList(), titles(search, "span"));
        assertEquals(Arrays.asList(), titles(search, "color"));
        assertEquals(Arrays.asList("Garden plan", "Shopping"), titles(search, "p"));
        // A checklist note is found by the text of one of its items.
        assertEquals(Arrays.asList("Groceries"), titles(search, "rice"));
    }

    private SearchNoteActivity openSearch() {
        // The search intent comes from the main screen's click, so the search screen starts with
        // whatever extras the main screen sends.
        MainActivity main = screens.build(MainActivity.class).setup().get();
        main.findViewById(R.id.cardview_search_note).performClick();
        return screens.build(SearchNoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Writes a note in the text editor and closes it, which saves it. */
    private void write(String title, String body) {
        ActivityController<EditorActivity> editor = screens.build(EditorActivity.class).setup();
        ((EditText) editor.get().findViewById(R.id.etTitle)).setText(title);
        ((EditText) editor.get().findViewById(R.id.etBody)).setText(body);
        // Closing the note is what saves it; tearing the controller down and idling the looper
        // lets the save run before the next note is written.
        editor.get().findViewById(R.id.imv_close_note).performClick();
        editor.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the titles into a TreeSet, so the result is sorted and free of duplicates and does
     * not depend on adapter order. The 4000-pixel layout height gives room for every row in these
     * tests to bind a holder.
     */
    private static List<String> titles(SearchNoteActivity search, String text) {
        ((EditText) search.findViewById(R.id.edt_search_note)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = search.findViewById(R.id.rcv_search_note);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        }
        return new ArrayList<>(titles);
    }
}
