package com.belnedor.penta.pentanote.search;

import static com.belnedor.penta.pentanote.TestNotes.add;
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
import com.belnedor.penta.pentanote.main.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SearchNoteActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();
    private final Realm realm = Realm.getDefaultInstance();

    @After
    public void tearDown() {
        realm.close();
    }

    @Test
    public void findsNotesByAWordAndNoneForAnEmptyWord() {
        add(realm, 1, "Groceries", "milk and eggs", 100);
        add(realm, 2, "Milk run", "before 8", 200);
        add(realm, 3, "Other", "nothing here", 300);
        trash(realm, add(realm, 4, "Old", "sour milk", 400));

        MainActivity main = screens.build(MainActivity.class).setup().get();
        main.findViewById(R.id.cardview_search_note).performClick();
        SearchNoteActivity search = screens.build(SearchNoteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText word = search.findViewById(R.id.edt_search_note);
        RecyclerView list = search.findViewById(R.id.rcv_search_note);
        View noResult = search.findViewById(R.id.tv_no_search_result);

        word.setText("MILK");
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Milk run", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());

        first.performClick();
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals(2, editor.getLongExtra("position_id", -1));
        assertEquals(0, editor.getLongExtra(app.calendar.CalendarDialog.DATE_EXTRA, -1));

        word.setText("  ");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, noResult.getVisibility());
        word.setText("zebra");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noResult.getVisibility());
    }
}
