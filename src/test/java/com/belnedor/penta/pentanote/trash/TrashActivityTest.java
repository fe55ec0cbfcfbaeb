package com.belnedor.penta.pentanote.trash;

import static com.belnedor.penta.pentanote.TestNotes.add;
import static com.belnedor.penta.pentanote.TestNotes.find;
import static com.belnedor.penta.pentanote.TestNotes.trash;
import static com.belnedor.penta.pentanote.TestNotes.trashCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class TrashActivityTest {
    private final Realm realm = Realm.getDefaultInstance();

    @After
    public void tearDown() {
        realm.close();
    }

    private void longPressAndChoose(RecyclerView list, int row, String choice) {
        list.getChildAt(row).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (choice.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoresOneNoteAndDeletesAnotherForGood() {
        add(realm, 1, "Kept", "in the list", 100);
        trash(realm, add(realm, 2, "Old", "restore me", 200));
        trash(realm, add(realm, 3, "Junk", "delete me", 300));

        TrashActivity activity = Robolectric.buildActivity(TrashActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcv_trash);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Junk", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        longPressAndChoose(list, 1, "Restore");
        assertEquals(1, trashCount(realm));
        assertEquals("restore me", find(realm, 2).getBody());

        longPressAndChoose(list, 0, "Delete for good");
        assertNull(find(realm, 3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_trash).getVisibility());
        assertEquals(1, find(realm, 1).getId());
    }
}
