// Stand-in for Realm Java's io.realm.Realm (the Realm replacement in stubs/). Every instance on
// one file shares that file's RealmStore: objects from queries are the stored instances, changes
// made in a write transaction are written to the file on commit, and then the live results with
// change listeners re-run and report. The store is dropped when its last instance closes, so the
// next open reads the file again.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(defaultConfiguration);
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        // Each call makes a new instance, while Realm returns one reference-counted instance per
        // thread.
        return new Realm(RealmStore.open(configuration));
    }

    void checkOpen() {
        // Only closing is checked; Realm also throws when an instance is used from another thread.
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed) return;
        closed = true;
        store.release(this);
    }

    public String getPath() {
        return store.file.getPath();
    }

    public void writeCopyTo(File destination) {
        checkOpen();
        store.writeCopy(destination);
    }

    // ---- transactions ----

    public void beginTransaction() {
        checkOpen();
        store.begin(this);
    }

    public void commitTransaction() {
        checkOpen();
        if (store.writer != this) throw new IllegalStateException("Changes cannot be committed outside of a write transaction.");
        store.commit();
    }

    public void cancelTransaction() {
        if (store.writer != this) throw new IllegalStateException("Transaction cannot be canceled outside of a write transaction.");
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.writer == this;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        if (isInTransaction()) commitTransaction();
    }

    // ---- objects ----

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return store.createObject(clazz, primaryKeyValue);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.copyIn(object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) managed.add(copyToRealmOrUpdate(object));
        return managed;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (!(realmObject instanceof RealmObject) || !((RealmObject) realmObject).isManaged() || !((RealmObject) realmObject).isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) RealmStore.copyOut(realmObject);
    }
}
