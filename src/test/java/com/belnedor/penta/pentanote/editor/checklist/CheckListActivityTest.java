/*
 * Robolectric tests exercise CheckListActivity with native graphics, so real bitmaps are encoded
 * and decoded. Two labels are stored before each test. open builds the screen with an optional
 * position_id; close clicks the close button and tears the screen down, which is where a list is
 * saved. add types items into the add dialog, list lays out the ListView so its rows exist, and
 * rows reads them with a mark for ticked items. note returns a detached copy of a stored note. The
 * tests cover ticks, colours, labels, wallpapers, widgets and ads.
 */
package com.belnedor.penta.pentanote.editor.checklist;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.label.LabelSelectionActivity;
import com.belnedor.penta.pentanote.widget.NoteAppWidget;
import com.google.android.gms.ads.AdView;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.calendar.CalendarDialog;
import app.util.AppHelper;
import io.realm.Realm;
import model.CheckListItem;
import model.Label;
import model.Note;
import model.NoteData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckListActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This always holds the screen opened last; click, list, tap, rows and close all act on it, so
     * open must come first.
     */
    private ActivityController<CheckListActivity> controller;

    @Before
    public void twoLabels() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.createObject(Label.class, 1).setTitle("Home");
                r.createObject(Label.class, 2).setTitle("Work");
            });
        }
    }

    private CheckListActivity open(long id, Intent intent) {
        intent.setClass(context, CheckListActivity.class);
        // An id of 0 or below adds no extra and opens a new list. New lists are stored with ids 1,
        // 2, … in the order they are created, as note(1) and note(2) assume.
        if (id > 0) intent.putExtra("position_id", id);
        controller = screens.build(CheckListActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private CheckListActivity open(long id) {
        return open(id, new Intent());
    }

    private void close() {
        // The close button is clicked before the teardown, so the list is saved by that path too.
        click(R.id.imv_close_checklist);
        controller.pause().stop().destroy();
        idle();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types each text into the add dialog; Next for all but the last, Add for the last. */
    private void add(String... texts) {
        click(R.id.imv_add_checklist);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < texts.length; i++) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(texts[i]);
            // add("Milk", "Eggs", "Bread") presses Next twice and Add once, leaving the dialog
            // closed.
            dialog.getButton(i < texts.length - 1 ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The tree is searched depth-first and the first view of the requested type wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private ListView list() {
        ListView list = controller.get().findViewById(R.id.listCheck);
        // Without measure and layout the ListView has no child rows. A height of 4000 px holds
        // every row the tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private void tap(int position) {
        ListView list = list();
        // Clicking the row at a position toggles that item's tick.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The rows as shown, a ticked one as "~text". */
    private String rows() {
        ListView list = list();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_item_checklist);
            // A row counts as ticked when its text paint has the strike-through flag; Eggs ticked
            // reads "Milk,~Eggs".
            boolean struck = (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
            shown.append(i > 0 ? "," : "").append(struck ? "~" : "").append(text.getText());
        }
        return shown.toString();
    }

    private static Note note(long id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Note note = realm.where(Note.class).equalTo("id", id).findFirst();
            // copyFromRealm detaches the note, so it stays readable after the Realm closes. The
            // result is null when no note has the id.
            return note == null ? null : realm.copyFromRealm(note);
        }
    }

    private static void labelsPicked(Activity activity, Integer... ids) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LabelSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker must be started with request code 2001. Its result carries the picked ids as
        // an Integer list under selectedLabelIds.
        assertEquals(2001, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("selectedLabelIds", new ArrayList<>(Arrays.asList(ids))));
        idle();
    }

    private void makeList(String title, String... items) {
        open(0);
        ((EditText) controller.get().findViewById(R.id.etTitleList)).setText(title);
        add(items);
        close();
    }

    @Test
    public void twoChecklistsKeepItemsTicksColourAndLabels() {
        int[] colours = context.getResources().getIntArray(R.array.arr_color_apply);
        CheckListActivity activity = open(0);
        ((EditText) activity.findViewById(R.id.etTitleList)).setText("Groceries");
        add("Milk", "Eggs", "Bread");
        assertEquals("Milk,Eggs,Bread", rows());
        // tap(1) ticks Eggs, and tapping 0 twice ticks and then unticks Milk, so only Eggs ends up
        // struck.
        tap(1);
        tap(0);
        tap(0);
        assertEquals("Milk,~Eggs,Bread", rows());
        click(R.id.imv_background_checklist);
        RecyclerView palette = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_color_note);
        // The palette must be measured and laid out for its view holders to exist; position 3 is
        // colours[3], checked after saving.
        palette.measure(0, 0);
        palette.layout(0, 0, 1080, 400);
        palette.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.imv_label_checklist);
        labelsPicked(activity, 2);
        close();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // This second list is stored with id 2.
        makeList("Chores", "Wash", "Sweep");

        Note first = note(1);
        assertTrue(first.isCheckList());
        assertEquals(colours[3], first.getColor());
        assertEquals(Arrays.asList(2), new ArrayList<>(first.getLabelIds()));
        assertEquals("Chores", note(2).getTitle());

        activity = open(1);
        assertEquals("Groceries", ((EditText) activity.findViewById(R.id.etTitleList)).getText().toString());
        assertEquals("Milk,~Eggs,Bread", rows());
        View root = activity.findViewById(R.id.checklist_activity_root_view);
        // The saved colour comes back as the root view's ColorDrawable, and the one label shows as
        // one chip.
        assertEquals(colours[3], ((ColorDrawable) root.getBackground()).getColor());
        RecyclerView chips = activity.findViewById(R.id.grid_labels_list_checklist);
        assertEquals(1, chips.getAdapter().getItemCount());
        close();

        open(2);
        assertEquals("Wash,Sweep", rows());
        // A tick made in a reopened list is saved when it closes.
        tap(1);
        close();
        open(2);
        assertEquals("Wash,~Sweep", rows());
    }

    @Test
    public void emptyTextIsRefusedAndAnEmptyListIsNotSaved() {
        open(0);
        ((EditText) controller.get().findViewById(R.id.etTitleList)).setText("Nothing yet");
        // Whitespace-only text adds no row. A list with no items is not stored and shows no Saved
        // toast, even though it has a title.
        add("   ");
        assertEquals(0, list().getChildCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.linear_layout_no_checklist).getVisibility());
        close();
        assertNull(note(1));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextKeepsTheDialogOpenAndAddClosesIt() {
        open(0);
        click(R.id.imv_add_checklist);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("Milk");
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(dialog.isShowing());
        // Next clears the input for the next item.
        assertEquals("", input.getText().toString());
        input.setText("Tea");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Milk,Tea", rows());
    }

    @Test
    public void removingARowDeletesTheItemAndSavesTheList() {
        makeList("Trip", "Tent", "Map");
        open(1);
        // Removing row 0 drops Tent. The item is deleted from the store, not only unlinked, so one
        // CheckListItem remains in all.
        list().getChildAt(0).findViewById(R.id.imv_remove_item_checklist).performClick();
        assertEquals("Map", rows());
        close();
        assertEquals(1, note(1).getCheckListItems().size());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(CheckListItem.class).findAll().size());
        }
    }

    @Test
    public void savingAnExistingListKeepsTheFieldsItDoesNotSet() {
        makeList("Secret", "Key");
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Note stored = r.where(Note.class).equalTo("id", 1L).findFirst();
                // These flags are set outside the screen; saving the list again must keep them.
                stored.setHidden(true);
                stored.setPinned(true);
                stored.setMarked(true);
            });
        }
        // The date extra becomes the saved calendarDate.
        open(1, new Intent().putExtra(CalendarDialog.DATE_EXTRA, 1700000000L));
        add("Lock");
        close();
        Note saved = note(1);
        assertTrue(saved.isHidden());
        assertTrue(saved.isPinned());
        assertTrue(saved.isMarked());
        assertEquals(1700000000L, saved.getCalendarDate());
        assertEquals(2, saved.getCheckListItems().size());
    }

    @Test
    public void labelsOfAnExistingListAreSavedAtOnce() {
        makeList("Work", "Report");
        CheckListActivity activity = open(1);
        click(R.id.imv_label_checklist);
        // For an existing list the picked labels are stored before close, with both ids in order.
        labelsPicked(activity, 1, 2);
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(note(1).getLabelIds()));
        RecyclerView chips = activity.findViewById(R.id.grid_labels_list_checklist);
        assertEquals(2, chips.getAdapter().getItemCount());
    }

    private void pickPicture(Activity activity, Uri picture) {
        click(R.id.imv_background_checklist);
        RecyclerView wallpapers = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_wallpaper_note);
        wallpapers.measure(0, 0);
        wallpapers.layout(0, 0, 1080, 400);
        // The first wallpaper entry opens the gallery pick. Its result starts a UCrop request, and
        // the test runs UCropActivity itself to pass its real result back.
        wallpapers.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Activity cropper = screens.build(UCropActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        // The background dialog is still open after the crop result, so it is dismissed before the
        // next step.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void aGalleryPictureBecomesTheWallpaperAndAFailedCopyChangesNothing() throws Exception {
        File picture = new File(context.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File notAPicture = new File(context.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write("no image here".getBytes());
        }
        makeList("Holiday", "Sun");
        CheckListActivity activity = open(1);
        // The text file cannot be decoded as an image, so no bitmap background is set.
        pickPicture(activity, Uri.fromFile(notAPicture));
        assertFalse(activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        pickPicture(activity, Uri.fromFile(picture));
        assertTrue(activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        // a failed copy after it keeps the picture and its file
        pickPicture(activity, Uri.fromFile(notAPicture));
        close();
        // The saved wallpaper path still points to an existing file after the later failed copy.
        assertTrue(new File(note(1).getWallpaperPath()).exists());
    }

    @Test
    public void aWidgetShowingTheListFollowsIt() {
        makeList("Shopping", "Milk", "Eggs");
        CheckListActivity activity = open(1);
        // Robolectric keeps one widget manager for each context: the screen's own is the one it updates
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int widgetId = widgets.createWidget(NoteAppWidget.class, R.layout.widget_note);
        NoteData settings = new NoteData();
        settings.setNoteId(1);
        settings.setChecklist(true);
        // The widget settings tie this widget to note 1 as a checklist, stored in prefs_note where
        // the screen's update looks them up.
        NoteAppWidget.saveWidgetSettings(context.getSharedPreferences("prefs_note", Context.MODE_PRIVATE), widgetId, settings);
        tap(1);
        close();
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Shopping", ((TextView) widget.findViewById(R.id.tv_title_widget)).getText().toString());
        Spanned body = (Spanned) ((TextView) widget.findViewById(R.id.tv_body_widget)).getText();
        // The widget body lists items with bullets in order, and only the ticked Eggs is struck
        // through.
        assertEquals("\u2022 Milk\n\u2022 Eggs", body.toString());
        StrikethroughSpan strike = body.getSpans(0, body.length(), StrikethroughSpan.class)[0];
        assertEquals("Eggs", body.subSequence(body.getSpanStart(strike), body.getSpanEnd(strike)).toString());
    }

    @Test
    public void bannerUnlessSubscribedAndAdCounterOnFinish() {
        boolean[] counted = {false};
        // The receiver records that the ad-counter broadcast was sent through the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                counted[0] = true;
            }
        }, new IntentFilter("com.pentanote.ACTION_AD_COUNTER_UPDATED"));
        CheckListActivity activity = open(0);
        FrameLayout ads = activity.findViewById(R.id.ad_view_checklist_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertFalse(counted[0]);
        close();
        // The counter broadcast is sent on close, not when the screen opens.
        assertTrue(counted[0]);

        // With the subscription set, the banner container is invisible on the next open.
        AppHelper.setSubscriptionState(context.getSharedPreferences("PREFS_PREMIUM", 0), true);
        activity = open(0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_view_checklist_container).getVisibility());
    }
}
