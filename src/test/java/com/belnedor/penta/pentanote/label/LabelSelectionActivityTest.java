/*
 * Checks the label picker, which is started with a note's current label ids and shows every stored
 * label with those ids ticked. It returns the edited selection as a RESULT_OK intent when closed
 * by back or by the up arrow. setUp seeds labels with ids 1 to 4, so row n shows the label with id
 * n+1. Rows are reached after forcing a layout, and the result is read from the activity's shadow.
 */
package com.belnedor.penta.pentanote.label;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import model.Label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LabelSelectionActivityTest {
    private Realm realm;
    private ActivityController<LabelSelectionActivity> controller;
    private LabelSelectionActivity activity;

    @Before
    public void setUp() {
        // The store as App.initRealm configures it (its migration only runs on older files), with four labels.
        Context app = RuntimeEnvironment.getApplication();
        Realm.init(app);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("pentanotes.realm")
                .schemaVersion(7L).build());
        realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (int id = 1; id <= 4; id++) r.createObject(Label.class, id).setTitle("Label " + id);
        });
    }

    @After
    public void tearDown() {
        // Every test must call open() first: controller is used here without a null check.
        controller.pause().stop().destroy();
        realm.close();
    }

    /** Starts the screen as the editors do, with the note's label ids under "storedLabelIds". */
    private void open(Integer... stored) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelSelectionActivity.class);
        // The varargs are copied into an ArrayList because the extra needs one. Calling open()
        // with no ids passes an empty list, so nothing starts ticked.
        intent.putIntegerArrayListExtra("storedLabelIds", new ArrayList<>(Arrays.asList(stored)));
        controller = Robolectric.buildActivity(LabelSelectionActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.labelsSelectionList);
        list.measure(0, 0);
        // Measure and layout create the row holders. Without them findViewHolderForAdapterPosition
        // returns null and itemView throws.
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean ticked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.checkbox_label_selection)).isChecked();
    }

    /**
     * Fails the test unless the activity set RESULT_OK, then returns the ids stored under
     * "selectedLabelIds".
     */
    private ArrayList<Integer> result() {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntegerArrayListExtra("selectedLabelIds");
    }

    @Test
    public void showsStoredLabelsTickedAndReturnsTheChangedSelection() {
        open(2, 4);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.labelsSelectionList)).getAdapter().getItemCount());
        assertFalse(ticked(0));
        assertTrue(ticked(1));
        assertFalse(ticked(2));
        assertTrue(ticked(3));

        // A click on the row and a click on its check box both toggle. Row 1 (id 2) is unticked
        // and row 2 (id 3) is ticked.
        row(1).performClick();
        row(2).findViewById(R.id.checkbox_label_selection).performClick();
        assertFalse(ticked(1));
        assertTrue(ticked(2));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The remaining stored id stays first and the newly ticked one is appended. Starting from
        // [2, 4], removing 2 and adding 3 gives [4, 3].
        assertEquals(Arrays.asList(4, 3), result());
    }

    @Test
    public void upArrowReturnsTheSelectionToo() {
        open();
        // Two clicks on row 0 tick and then untick id 1, so only id 4 from row 3 is returned.
        row(0).performClick();
        row(0).performClick();
        row(3).performClick();
        // Passes the android.R.id.home item, as the action bar's up arrow does.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(4), result());
    }
}
