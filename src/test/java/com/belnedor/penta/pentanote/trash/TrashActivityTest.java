/*
 * Seeds Realm with one live note and two trashed notes, opens the trash screen, and works its rows
 * through the long-press menu, checking the stored notes after each choice. longPressAndChoose
 * drives the dialog's list directly, then idles the looper so the change is written and the list
 * redrawn before the next assertion.
 */
package com.belnedor.penta.pentanote.trash;

import static com.belnedor.penta.pentanote.TestNotes.add;
import static com.belnedor.penta.pentanote.TestNotes.find;
import static com.belnedor.penta.pentanote.TestNotes.trash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class TrashActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();
    /**
     * Opened when the test object is constructed and closed in tearDown, so the test method and
     * its queries use this one instance.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @After
    public void tearDown() {
        realm.close();
    }

    private void longPressAndChoose(RecyclerView list, int row, String choice) {
        // getChildAt goes by attached child views, so the list must already have been measured and
        // laid out.
        list.getChildAt(row).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // The menu item is matched by its displayed text. performItemClick with a null view
            // still fires the list's item-click listener for that position.
            if (choice.equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoresOneNoteAndDeletesAnotherForGood() {
        add(realm, 1, "Kept", "in the list", 100);
        trash(realm, add(realm, 2, "Old", "restore me", 200));
        trash(realm, add(realm, 3, "Junk", "delete me", 300));

        TrashActivity activity = screens.build(TrashActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcv_trash);
        // Without an explicit measure and layout, the RecyclerView would have no child rows for
        // the long press.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Only the two trashed notes are listed; note 1 stays out.
        assertEquals(2, list.getAdapter().getItemCount());

        // The assertions show that row 1 holds note 2 ("Old") and row 0 holds note 3 ("Junk").
        longPressAndChoose(list, 1, "Restore");
        assertFalse(find(realm, 2).isTrash());

        longPressAndChoose(list, 0, "Delete for good");
        assertNull(find(realm, 3));
        // Once both trashed notes have left the list, the empty-state text is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_trash).getVisibility());
    }
}
