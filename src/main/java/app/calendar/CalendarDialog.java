/*
 * A dialog that shows one day at a time. onCreate opens its own Realm, builds a NoteListAdapter
 * with no data and registers an observer. showDay then swaps in a fresh query and change listener
 * for each day chosen with the arrows or the date picker. The buttons start editors or a speech
 * note tagged with that day. onStop undoes the setup in reverse: it detaches the observer and the
 * adapter, removes the listener and finally closes the Realm.
 */
package app.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.checklist.CheckListActivity;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.main.NoteListAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import calendar.CalendarDateHolder;
import calendar.CalendarViewModel;
import common.AppConstants;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import model.Note;

/**
 * A day planner: pick a day (today at first) and see the notes made for it, or add a text note,
 * a checklist or a speech note to it. A note's calendar date is the start of its day in
 * milliseconds (local time); the main list shows only the notes whose calendar date is 0.
 * The editors get the day under DATE_EXTRA. A speech note goes through the main screen (request
 * codes 1 and 2 are its own), which reads the day from CalendarDateHolder. Locking a note here asks
 * the view model, whose request the main screen's biometric prompt answers.
 */
public class CalendarDialog extends Dialog implements View.OnClickListener {

    public static final String DATE_EXTRA = AppConstants.CALENDAR_DATE;

    private final Activity activity;
    private final boolean hideNote, gridMode, isDarkMode;
    private final CalendarViewModel viewModel;
    private final SharedPreferences biometricLockPrefs;
    private final FirebaseAnalytics analytics;

    private Realm realm;
    private RealmResults<Note> notes;
    private NoteListAdapter noteAdapter;
    private RecyclerView notesList;
    private TextView dateView, noNotesView;
    /**
     * Always the start of a local day in milliseconds, because it is matched exactly against the
     * stored calendarDate. For example, 15:30 on a date would match no note, while 00:00 of that
     * date matches.
     */
    private long day;

    /**
     * Keeps the empty-state text and the list's visibility in step when a note of the shown day is
     * added, trashed or deleted while the dialog is open.
     */
    private final OrderedRealmCollectionChangeListener<RealmResults<Note>> notesListener =
            new OrderedRealmCollectionChangeListener<RealmResults<Note>>() {
                @Override
                public void onChange(RealmResults<Note> results, OrderedCollectionChangeSet changeSet) {
                    updateEmptyState();
                }
            };

    /**
     * Redraws every row once the view model reports a successful authentication. A false value is
     * ignored, and so is one that arrives before the adapter exists.
     */
    private final Observer<Boolean> authenticatedObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean authenticated) {
            if (authenticated && noteAdapter != null) {
                noteAdapter.notifyDataSetChanged();
            }
        }
    };

    public CalendarDialog(Context context, Activity activity, boolean hideNote, boolean gridMode,
                          CalendarViewModel viewModel, SharedPreferences biometricLockPrefs,
                          FirebaseAnalytics analytics, boolean isDarkMode) {
        super(context);
        this.activity = activity;
        this.hideNote = hideNote;
        this.gridMode = gridMode;
        this.viewModel = viewModel;
        this.biometricLockPrefs = biometricLockPrefs;
        this.analytics = analytics;
        this.isDarkMode = isDarkMode;
    }

    /** The start (00:00 local time) of the day that holds the given time, in milliseconds. */
    static long startOfDay(long timeMillis) {
        // Uses the default time zone. For example, a time at 15:30 gives 00:00:00.000 of that same
        // local date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void showDay(long newDay) {
        day = newDay;
        dateView.setText(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date(day)));

        // The previous day's results must lose their listener, or updateEmptyState would keep
        // firing for a query that is no longer shown.
        if (notes != null) {
            notes.removeChangeListener(notesListener);
        }
        // Untrashed notes whose calendarDate is exactly this day, newest first by their "date"
        // field.
        notes = realm.where(Note.class)
                .equalTo("trash", false)
                .equalTo("calendarDate", day)
                .sort("date", Sort.DESCENDING)
                .findAll();
        notes.addChangeListener(notesListener);
        noteAdapter.updateData(notes);
        updateEmptyState();
    }

    private void moveDay(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        // Calendar.add rolls over month and year ends; for example, the 31st of January plus one
        // gives the 1st of February. startOfDay pins the result to midnight again before it
        // becomes the query key.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        showDay(startOfDay(calendar.getTimeInMillis()));
    }

    private void pickDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        new DatePickerDialog(getContext(), (picker, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            // clear() zeroes every field, so the result is midnight of the picked date, the same
            // value startOfDay would give. The month is 0-based both from the picker and in
            // Calendar.
            picked.clear();
            picked.set(year, month, dayOfMonth);
            showDay(picked.getTimeInMillis());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateEmptyState() {
        // Relies on notes being set, which showDay always does before it calls this.
        noNotesView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
        notesList.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openEditor(Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(DATE_EXTRA, day);
        activity.startActivity(intent);
    }

    private void startSpeechNote() {
        // Stored before the permission check, because both outcomes of a speech note (request 1
        // for the permission, request 2 for the recognition) are handled by the main screen, which
        // reads the day from the holder.
        CalendarDateHolder.getInstance().setCalendarDate(day);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission no recognition starts here; this method stops after the
            // request.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        try {
            activity.startActivityForResult(speechIntent, 2);
        } catch (android.content.ActivityNotFoundException e) {
            // Resets the holder to 0, the value for a note with no calendar date, so a later
            // speech note started elsewhere is not filed under this day.
            CalendarDateHolder.getInstance().setCalendarDate(0);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_no_speech_recognizer), Toast.LENGTH_SHORT).show();
        }
    }

    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imv_calendar_prev_day) {
            moveDay(-1);
        } else if (id == R.id.imv_calendar_next_day) {
            moveDay(1);
        } else if (id == R.id.tv_calendar_date) {
            pickDay();
        } else if (id == R.id.btn_calendar_text_note) {
            logEvent("calendar_text_note", "CalendarTextNote");
            openEditor(EditorActivity.class);
        } else if (id == R.id.btn_calendar_checklist) {
            logEvent("calendar_checklist", "CalendarCheckList");
            openEditor(CheckListActivity.class);
        } else if (id == R.id.btn_calendar_speech_note) {
            logEvent("calendar_speech_note", "CalendarSpeechNote");
            startSpeechNote();
        } else if (id == R.id.imv_close_calendar) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses a window feature once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_calendar);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A Realm instance owned by this dialog; every query and the adapter use it until onStop
        // closes it.
        realm = Realm.getDefaultInstance();

        dateView = findViewById(R.id.tv_calendar_date);
        noNotesView = findViewById(R.id.tv_no_calendar_notes);
        notesList = findViewById(R.id.rcv_calendar_notes);
        notesList.setLayoutManager(gridMode ? new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                : new LinearLayoutManager(getContext()));

        // Starts with null data; the first showDay call below hands it the day's results.
        noteAdapter = new NoteListAdapter(activity, null, realm, analytics, hideNote, gridMode, biometricLockPrefs, isDarkMode);
        // Only the note id is passed on; the row's position is not used.
        noteAdapter.setPinRequestListener((noteId, position) -> viewModel.requestLock(noteId));
        notesList.setAdapter(noteAdapter);
        // observeForever is used because the dialog is not tied to a lifecycle, which is why
        // onStop must remove the observer.
        viewModel.getAuthenticated().observeForever(authenticatedObserver);

        int[] clickable = {R.id.imv_calendar_prev_day, R.id.imv_calendar_next_day, R.id.tv_calendar_date,
                R.id.btn_calendar_text_note, R.id.btn_calendar_checklist, R.id.btn_calendar_speech_note,
                R.id.imv_close_calendar};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        // The dialog always opens on today.
        showDay(startOfDay(System.currentTimeMillis()));
    }

    @Override
    protected void onStop() {
        viewModel.getAuthenticated().removeObserver(authenticatedObserver);
        // The adapter is detached while the Realm is still open, so no row is bound from a closed
        // instance.
        notesList.setAdapter(null);
        if (notes != null) {
            notes.removeChangeListener(notesListener);
        }
        // Closed last, after the results' listener has been removed, since those results belong to
        // this instance.
        realm.close();
        super.onStop();
    }
}
