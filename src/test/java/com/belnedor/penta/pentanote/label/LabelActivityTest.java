/*
 * Exercises the label manager screen against a real Realm file opened with the same name and
 * schema version the app uses. Tests seed labels and notes directly, then drive the screen through
 * its toolbar menu, add dialog, row popup menus and colour picker. Helpers walk the view tree to
 * reach the dialog's text field and force a layout so RecyclerView rows exist. They also idle the
 * main looper after each action, so posted work finishes before assertions read the store.
 * tearDown destroys the last opened activity before closing the test's Realm.
 */
package com.belnedor.penta.pentanote.label;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.color.picker.ColorPickerSwatch;
import com.belnedor.penta.pentanote.subscription.SubscriptionActivity;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppHelper;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.Sort;
import model.Label;
import model.Note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LabelActivityTest {
    /**
     * The test's own Realm instance, used to seed data before the screen opens and to read back
     * what the screen wrote.
     */
    private Realm realm;
    /**
     * Stays null until open() runs, which is why tearDown checks it. open() replaces it, so a test
     * that opens twice must destroy the first activity itself.
     */
    private ActivityController<LabelActivity> controller;
    private LabelActivity activity;

    @Before
    public void setUp() {
        // The store as App.initRealm configures it (its migration only runs on older files).
        Context app = RuntimeEnvironment.getApplication();
        Realm.init(app);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("pentanotes.realm")
                .schemaVersion(7L).build());
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the Realm is closed, so the screen's lifecycle ends
        // while the store is still open.
        if (controller != null) controller.pause().stop().destroy();
        realm.close();
    }

    private void open() {
        controller = Robolectric.buildActivity(LabelActivity.class).setup();
        activity = controller.get();
        // setup() brings the activity to resumed, but work it posted to the main looper still
        // waits. Idling lets that work run before the test reads the list.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Sorting by id makes the order independent of how Realm stores the objects. Seeded labels
        // use ids in the order they are created.
        for (Label l : realm.where(Label.class).sort("id", Sort.ASCENDING).findAll()) titles.add(l.getTitle());
        return titles;
    }

    /**
     * Depth-first search that returns the first view of the given type, or null if there is none.
     * The dialog's field is found by type rather than by id.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private AlertDialog openAddDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_add_label);
        idle();
        // ShadowDialog.getLatestDialog returns whatever dialog was shown last, which here is the
        // add dialog the menu item opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * button is one of the AlertDialog BUTTON_ constants. The text replaces the field's whole
     * content before the button is pressed.
     */
    private static void type(AlertDialog dialog, String text, int button) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.labelsList);
        // A RecyclerView creates no view holders until it is measured and laid out. The 1000×2000
        // bounds hold the few rows these tests use. A row outside them has no holder, so reading
        // itemView would throw.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void popup(int position, int item) {
        row(position).findViewById(R.id.imv_setting_label).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the chosen menu item, instead of
        // clicking inside the popup window.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    private void saveLabel(int id, String title) {
        // Creates a label with a fixed primary key inside a transaction. Tests call this before
        // open(), so the label is in the initial list.
        realm.executeTransaction(r -> r.createObject(Label.class, id).setTitle(title));
    }

    @Test
    public void newUserAddsThreeLabelsAndBlankIsRefused() {
        open();
        AlertDialog dialog = openAddDialog();
        type(dialog, "Work", AlertDialog.BUTTON_NEUTRAL);
        // Next keeps the dialog open with an empty field for the next name.
        assertTrue(dialog.isShowing());
        assertEquals("", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        // The padded name is stored trimmed as "Home". The positive button closes the dialog, so
        // each later name needs a fresh openAddDialog.
        type(dialog, "  Home ", AlertDialog.BUTTON_POSITIVE);
        type(openAddDialog(), "Ideas", AlertDialog.BUTTON_POSITIVE);
        // A name of only spaces and an empty name are both refused, so the store ends with exactly
        // three labels.
        type(openAddDialog(), "   ", AlertDialog.BUTTON_POSITIVE);
        type(openAddDialog(), "", AlertDialog.BUTTON_NEUTRAL);

        assertEquals(Arrays.asList("Work", "Home", "Ideas"), titles());
        // New labels get entry 6 of arr_label_background, checked on the first stored label.
        int newColor = activity.getResources().getIntArray(R.array.arr_label_background)[6];
        assertEquals(newColor, realm.where(Label.class).findFirst().getColor());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.labelsList)).getAdapter().getItemCount());
    }

    @Test
    public void renameRecolourAndDeleteFromTheList() {
        saveLabel(1, "Work");
        saveLabel(2, "Home");
        saveLabel(3, "Ideas");
        open();

        // Row 0 is "Work", renamed to "Office" through the popup's edit item and the dialog it
        // opens.
        popup(0, R.id.edit_item_label);
        type((AlertDialog) ShadowDialog.getLatestDialog(), "Office", AlertDialog.BUTTON_POSITIVE);

        // Clicking row 1 ("Home") opens the colour picker as a fragment dialog.
        // executePendingTransactions shows it at once, so the latest dialog is the picker.
        row(1).performClick();
        activity.getFragmentManager().executePendingTransactions();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The swatch's parent holds the whole palette, so child 2 is the colour at index 2 of
        // arr_label_background, checked below on label 2.
        ViewGroup palette = (ViewGroup) find(picker, ColorPickerSwatch.class).getParent();
        palette.getChildAt(2).performClick();
        idle();

        // Row 2 is "Ideas", which the delete item removes, leaving "Office" and "Home".
        popup(2, R.id.delete_item_label);

        assertEquals(Arrays.asList("Office", "Home"), titles());
        int third = activity.getResources().getIntArray(R.array.arr_label_background)[2];
        assertEquals(third, realm.where(Label.class).equalTo("id", 2).findFirst().getColor());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.labelsList)).getAdapter().getItemCount());
    }

    @Test
    public void namesAreCutAtSixtyCharacters() {
        open();
        // A fresh char array is all NUL characters, so replacing them with 'x' gives a
        // 75-character name. Only its first 60 characters are stored.
        type(openAddDialog(), new String(new char[75]).replace('\0', 'x'), AlertDialog.BUTTON_POSITIVE);
        assertEquals(60, titles().get(0).length());
    }

    @Test
    public void deletingALabelTakesItsIdOffEveryNote() {
        saveLabel(1, "Work");
        saveLabel(2, "Home");
        realm.executeTransaction(r -> {
            for (int id = 1; id <= 2; id++) {
                Note note = r.createObject(Note.class, id);
                // Note 2 is in the trash, so the check below covers trashed notes as well as live
                // ones.
                note.setTrash(id == 2);
                note.setLabelIds(new RealmList<>(1, 2));
            }
        });
        open();
        // Row 1 is "Home" (id 2). After deleting it, both notes keep only label id 1.
        popup(1, R.id.delete_item_label);

        for (Note note : realm.where(Note.class).findAll()) {
            assertEquals(Arrays.asList(1), new ArrayList<>(note.getLabelIds()));
        }
    }

    @Test
    public void bannerForFreeUsersOnly() {
        open();
        FrameLayout container = activity.findViewById(R.id.ad_view_label_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        // The first activity is destroyed here because open() overwrites controller, and tearDown
        // only destroys the last one.
        controller.pause().stop().destroy();

        Context app = RuntimeEnvironment.getApplication();
        // Marks the user as subscribed in the preferences file the screen reads. The second open
        // then leaves the banner container invisible with no children.
        AppHelper.setSubscriptionState(app.getSharedPreferences(SubscriptionActivity.PREFS_FILE_NAME, 0), true);
        open();
        container = activity.findViewById(R.id.ad_view_label_container);
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }
}
