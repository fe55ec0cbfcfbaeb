/*
 * Runs the notes store under the same configuration the app installs, saving notes with the app's
 * max-plus-one id rule and running the app's list, trash, calendar and colour queries on them.
 * setUp installs the default configuration before each test. Each test opens its own instance into
 * the shared realm field, and tearDown closes that field. The tests cover live results and their
 * change listeners, primary-key replacement and refusal, data kept across close and reopen,
 * restoring a backup by copying a file over the store path, and upgrading a version 6 file to
 * version 7.
 */
package com.belnedor.penta.pentanote.main;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;
import model.CheckListItem;
import model.Label;
import model.Note;
import model.TemplateRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notes store (the Realm replacement in stubs/) as the app configures it in App.initRealm:
 * "pentanotes.realm" in the files dir, schema version 7, AppMigration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteStoreTest {
    /**
     * Supplies the files and cache directories where the store file and the backup file are
     * placed.
     */
    private Application app;
    /**
     * Set by each test rather than in setUp; tearDown closes it only when a test assigned it, and
     * a test that reassigns it after closing leaves tearDown to close the newer instance.
     */
    private Realm realm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Realm.init(app);
        // Must run before any getDefaultInstance call; the name and version match the file the
        // migration test writes by hand, so a version 6 file under this name goes through
        // AppMigration.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name("pentanotes.realm")
                .schemaVersion(7L)
                .migration(new AppMigration())
                .build());
    }

    @After
    public void tearDown() {
        if (realm != null) realm.close();
    }

    /** A note as MainActivity.saveSpeechNote fills it: the next id is max("id") + 1. */
    private static void save(Realm r, String body, long date, long calendarDate, int color, boolean trash) {
        Note note = new Note();
        // max returns null on an empty table, so the first note gets id 1; with ids 1 to 3 stored
        // the next is 4. Reading inside the caller's transaction lets each save see the row the
        // previous save added.
        Number maxId = r.where(Note.class).max("id");
        note.setId(maxId == null ? 1 : maxId.intValue() + 1);
        note.setTitle("");
        note.setBody(body);
        note.setDate(date);
        note.setCalendarDate(calendarDate);
        note.setColor(color);
        note.setTrash(trash);
        note.setLabelIds(new RealmList<>());
        // Replaces any row with the same id rather than failing, so a repeated id overwrites
        // instead of throwing.
        r.copyToRealmOrUpdate(note);
    }

    /** The main list's query (MainActivity.setupNotesList). */
    private static RealmResults<Note> mainList(Realm r) {
        // Notes with a non-zero calendarDate and trashed notes are left out; the rest come newest
        // date first.
        return r.where(Note.class)
                .equalTo("trash", false)
                .equalTo("calendarDate", 0)
                .sort("date", Sort.DESCENDING)
                .findAll();
    }

    /**
     * Turns results into their bodies so that order can be compared as a plain list.
     */
    private static List<String> bodies(List<Note> notes) {
        List<String> bodies = new ArrayList<>();
        for (Note n : notes) bodies.add(n.getBody());
        return bodies;
    }

    @Test
    public void savedNotesAreFoundByTheListTrashCalendarAndColourQueries() {
        realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // Dates are out of insertion order so the sort decides the order, not the save order:
            // dark 300, red 200, white 100.
            save(r, "white", 100, 0, Color.WHITE, false);
            save(r, "dark", 300, 0, Color.parseColor("#303135"), false);
            save(r, "red", 200, 0, Color.RED, false);
            save(r, "binned", 400, 0, Color.WHITE, true);
            save(r, "dated", 500, 1700000000L, Color.WHITE, false);
        });

        // binned is dropped by trash and dated by its calendar date, leaving the three by
        // descending date.
        assertEquals(Arrays.asList("dark", "red", "white"), bodies(mainList(realm)));
        assertEquals(Arrays.asList("binned"), bodies(realm.where(Note.class).equalTo("trash", true).findAll()));
        assertEquals(Arrays.asList("dated"), bodies(realm.where(Note.class).equalTo("calendarDate", 1700000000L).findAll()));
        // MainActivity.filterByColor(2025): each side of or() is its own AND group.
        assertEquals(Arrays.asList("dark", "white"), bodies(realm.where(Note.class)
                .equalTo("trash", false)
                .equalTo("calendarDate", 0)
                .equalTo("color", Color.WHITE)
                .or()
                .equalTo("trash", false)
                .equalTo("calendarDate", 0)
                .equalTo("color", Color.parseColor("#303135"))
                .sort("date", Sort.DESCENDING)
                .findAll()));
        // A single colour needs no or(): only red matches among the main-list notes.
        assertEquals(Arrays.asList("red"), bodies(realm.where(Note.class).equalTo("trash", false)
                .equalTo("calendarDate", 0).equalTo("color", Color.RED).sort("date", Sort.DESCENDING).findAll()));
    }

    @Test
    public void liveResultsFollowEachCommitAndTellTheirListeners() {
        realm = Realm.getDefaultInstance();
        // The results are live and are created before any write, so every later commit updates
        // them and reaches the listener.
        RealmResults<Note> notes = mainList(realm);
        List<String> events = new ArrayList<>();
        notes.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Note>>() {
            @Override
            public void onChange(RealmResults<Note> results, OrderedCollectionChangeSet changeSet) {
                // Each event is recorded as deletions, insertions and changes index arrays; the
                // first commit inserts b at 0 and a at 1, giving "[][0, 1][]".
                events.add(Arrays.toString(changeSet.getDeletions()) + Arrays.toString(changeSet.getInsertions())
                        + Arrays.toString(changeSet.getChanges()));
            }
        });

        realm.executeTransaction(r -> {
            save(r, "a", 100, 0, Color.WHITE, false);
            save(r, "b", 200, 0, Color.WHITE, false);
        });
        // After the first commit b (200) sits above a (100).
        assertEquals(Arrays.asList("b", "a"), bodies(notes));
        // A managed object's setters persist; moving "a" to the top is a deletion and an insertion.
        realm.executeTransaction(r -> notes.get(1).setDate(300));
        // notes.get(1) was a at 100; a date of 300 moves it to index 0, reported as deletion [1]
        // and insertion [0].
        assertEquals(Arrays.asList("a", "b"), bodies(notes));
        // Only a field changes and the order stays, so b at index 1 is reported as change
        // "[][][1]".
        realm.executeTransaction(r -> notes.get(1).setBody("b2"));
        // NoteListAdapter.moveNoteToTrash: the note leaves the main list.
        realm.executeTransaction(r -> {
            // id 1 is "a", the first note saved, now at index 0, so trashing it is reported as
            // deletion [0].
            Note note = r.where(Note.class).equalTo("id", 1L).findFirst();
            note.setTrash(true);
            r.copyToRealmOrUpdate(note);
        });
        // A commit that leaves the list as it was tells nobody.
        realm.executeTransaction(r -> save(r, "binned", 50, 0, Color.WHITE, true));
        // Five commits produced four events: the binned save leaves the list as it was and reports
        // nothing.
        assertEquals(Arrays.asList("[][0, 1][]", "[1][0][]", "[][][1]", "[0][][]"), events);

        // findAllAsync (the editors' label chips) loads on the looper and then calls its listener.
        realm.executeTransaction(r -> r.createObject(Label.class, 1).setTitle("work"));
        List<String> loaded = new ArrayList<>();
        // Only id 1 exists, so the in() query finds one label; id 2 matches nothing.
        RealmResults<Label> labels = realm.where(Label.class).in("id", new Integer[]{1, 2}).findAllAsync();
        labels.addChangeListener(results -> loaded.add(results.first().getTitle()));
        // Async results are empty until the looper runs the load.
        assertTrue(labels.isEmpty());
        // Idling the main looper delivers the load, which fires the listener once with "work".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("work"), loaded);
    }

    @Test
    public void copyToRealmOrUpdateReplacesTheObjectWithTheSamePrimaryKey() {
        realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Note marked = new Note();
            marked.setId(7);
            marked.setTitle("first");
            marked.setMarked(true);
            r.copyToRealmOrUpdate(marked);
        });
        // A managed object bound to the row with id 7; it reflects later writes to that row.
        Note stored = realm.where(Note.class).equalTo("isMarked", true).findFirst();

        // The editors save a fresh unmanaged Note under the same id: every field is overwritten.
        Note edited = new Note();
        edited.setId(7);
        edited.setTitle("second");
        // The returned managed object is the very instance held by stored, as assertSame proves.
        realm.executeTransaction(r -> assertSame(stored, r.copyToRealmOrUpdate(edited)));

        assertEquals(1, realm.where(Note.class).findAll().size());
        assertEquals("second", stored.getTitle());
        // edited never set marked, so its default false overwrote the stored true.
        assertFalse(stored.isMarked());
        // The argument itself stays unmanaged; only the returned object is bound to the store.
        assertFalse(edited.isManaged());
        // copyFromRealm hands out a detached copy: changing it leaves the store alone.
        Note copy = realm.copyFromRealm(stored);
        copy.setTitle("copy");
        assertEquals("second", stored.getTitle());
    }

    @Test
    public void maxPlusOneGivesNewIdsAndATakenIdIsRefused() {
        realm = Realm.getDefaultInstance();
        // max on an empty table gives null, the case save maps to id 1.
        assertNull(realm.where(TemplateRecord.class).max("id"));
        realm.executeTransaction(r -> {
            for (int id : new int[]{1, 2, 4}) r.createObject(TemplateRecord.class, id);
        });
        // Gaps are not filled: the max of 1, 2 and 4 is 4, so the next id is 5, not 3.
        assertEquals(5, realm.where(TemplateRecord.class).max("id").intValue() + 1);
        try {
            // 5 is free but 4 is taken, so the second createObject throws inside the transaction.
            realm.executeTransaction(r -> {
                r.createObject(TemplateRecord.class, 5);
                r.createObject(TemplateRecord.class, 4);
            });
            fail();
        } catch (RealmPrimaryKeyConstraintException expected) {
            // The failed transaction is rolled back: 5 is not kept either.
        }
        // Only 1, 2 and 4 remain.
        assertEquals(3, realm.where(TemplateRecord.class).findAll().size());
    }

    @Test
    public void notesSurviveClosingAndReopening() {
        realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // Created managed under key 1 first, then linked from the note.
            CheckListItem item = r.createObject(CheckListItem.class, 1);
            item.setText("milk");
            Note note = new Note();
            note.setId(1);
            note.setCheckList(true);
            note.setCheckListItems(new RealmList<>(item));
            // Label ids are kept as plain integers, not as links to Label rows.
            note.setLabelIds(new RealmList<>(3, 5));
            r.copyToRealmOrUpdate(note);
        });
        Note before = realm.where(Note.class).findFirst();
        realm.close();
        // Closing the instance invalidates the objects read through it.
        assertFalse(before.isValid());

        realm = Realm.getDefaultInstance();
        Note after = realm.where(Note.class).equalTo("id", 1).findFirst();
        assertTrue(after.isCheckList());
        assertEquals("milk", after.getCheckListItems().first().getText());
        assertEquals(Arrays.asList(3, 5), after.getLabelIds());
        // The file lives in the files dir under the configured name.
        assertEquals(new File(app.getFilesDir(), "pentanotes.realm").getPath(), realm.getPath());

        // Deleting an item also takes it out of the note's list.
        realm.executeTransaction(r -> r.where(CheckListItem.class).findFirst().deleteFromRealm());
        // after is still live, so the deletion shows up in its list without reading it again.
        assertTrue(after.getCheckListItems().isEmpty());
    }

    @Test
    public void aCopiedBackBackupIsWhatTheNextOpenReads() throws Exception {
        realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> save(r, "kept", 100, 0, Color.WHITE, false));
        // LocalBackupActivity: writeCopyTo a file, later copy a picked file over getPath().
        File backup = new File(app.getCacheDir(), "pentanote_backup.realm");
        // The snapshot holds only "kept".
        realm.writeCopyTo(backup);
        realm.executeTransaction(r -> {
            // Removes kept and adds later, so the open file now differs from the backup.
            mainList(r).deleteAllFromRealm();
            save(r, "later", 200, 0, Color.WHITE, false);
        });
        RealmResults<Note> shown = mainList(realm);
        List<String> seen = new ArrayList<>();
        // The listener is added after the last commit, so anything in seen comes from the restore.
        shown.addChangeListener(results -> seen.addAll(bodies(results)));

        // Overwrites the store file while realm is still open; the next getDefaultInstance reads
        // the copied content.
        Files.copy(backup.toPath(), new File(realm.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Realm next = Realm.getDefaultInstance();
        assertEquals(Arrays.asList("kept"), bodies(mainList(next)));
        // The instance still open takes the restored state too.
        assertEquals(Arrays.asList("kept"), seen);
        next.close();
    }

    @Test
    public void appMigrationUpgradesAVersion6File() throws Exception {
        // A version 6 file: NoteItem without the fields AppMigration adds, no LabelItem and no
        // CustomTemplateItem.
        String v6 = "{\"schemaVersion\":6,\"classes\":{\"NoteItem\":{\"primaryKey\":\"id\",\"fields\":{"
                + "\"id\":\"long\",\"title\":\"String\",\"body\":\"String\",\"date\":\"long\",\"color\":\"int\","
                + "\"priority\":\"int\",\"position\":\"int\",\"style\":\"int\",\"trash\":\"boolean\","
                + "\"hidden\":\"boolean\",\"pinned\":\"boolean\",\"archived\":\"boolean\",\"locked\":\"boolean\","
                + "\"synced\":\"boolean\",\"encrypted\":\"boolean\",\"checkList\":\"boolean\","
                + "\"checkListItems\":\"RealmList<CheckListItem>\"},"
                + "\"rows\":[{\"id\":4,\"title\":\"old\",\"body\":\"from v6\",\"date\":50,\"color\":-1}]}}}";
        // Written before any instance is opened in this test, so the first getDefaultInstance
        // finds version 6 and migrates it.
        File file = new File(app.getFilesDir(), "pentanotes.realm");
        Files.write(file.toPath(), v6.getBytes(StandardCharsets.UTF_8));

        realm = Realm.getDefaultInstance();
        // The row has no trash or calendarDate values yet is in the main list, so missing fields
        // read as false and 0.
        Note old = mainList(realm).first();
        assertEquals("from v6", old.getBody());
        // Fields the migration adds take defaults: not marked, an empty label list and a null font
        // style.
        assertFalse(old.isMarked());
        assertTrue(old.getLabelIds().isEmpty());
        assertNull(old.getFontStyle());
        // These writes need classes the version 6 file lacked, and they cause the file to be
        // written again.
        realm.executeTransaction(r -> {
            r.createObject(Label.class, 1).setTitle("work");
            r.createObject(TemplateRecord.class, 1).setBody("template");
        });
        // The store file is JSON; after the writes it carries version 7 and both new classes.
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored.startsWith("{\"schemaVersion\":7,"));
        assertTrue(stored.contains("\"LabelItem\"") && stored.contains("\"CustomTemplateItem\""));
    }
}
