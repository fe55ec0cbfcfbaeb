// Stand-in for Realm Java's io.realm.RealmResults (the Realm replacement in stubs/). A live
// result: reading it re-runs its query once the store has changed, inside a write transaction
// too. After each commit a result with change listeners compares itself with what it last
// reported (which objects, in which order, with which field values) and, when that differs,
// calls them. findAllAsync() loads on the next turn of the thread's looper and then calls them.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows = Collections.emptyList();
    private long evaluatedAt = -1;
    private boolean loaded;
    private List<E> reported;
    private List<JsonElement> reportedValues;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> orderedListeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query, boolean async) {
        this.realm = realm;
        this.query = query;
        Looper looper = Looper.myLooper();
        // Without a Looper, an async query here just loads at once; Realm throws
        // IllegalStateException for findAllAsync on such a thread.
        if (async && looper != null) {
            new Handler(looper).post(() -> {
                if (realm.isClosed() || loaded) return;
                load();
                report(new OrderedCollectionChangeSet(OrderedCollectionChangeSet.State.INITIAL, new int[0], new int[0], new int[0]));
            });
        } else {
            loaded = true;
        }
    }

    private List<E> rows() {
        if (loaded && evaluatedAt != realm.store.modCount) {
            rows = query.run();
            evaluatedAt = realm.store.modCount;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the rows as they are now, even if the loop body changes them. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    public boolean load() {
        loaded = true;
        return true;
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        for (E e : all) ((RealmObject) e).deleteFromRealm();
        return !all.isEmpty();
    }

    // ---- change listeners ----

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener is accepted here; Realm throws IllegalArgumentException for one.
        listen();
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen();
        if (!orderedListeners.contains(listener)) orderedListeners.add(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        orderedListeners.remove(listener);
        unlisten();
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        orderedListeners.clear();
        unlisten();
    }

    private void listen() {
        realm.checkOpen();
        if (realm.store.liveResults.stream().noneMatch(r -> r == this)) {
            realm.store.liveResults.add(this);
            remember();
        }
    }

    private void unlisten() {
        if (listeners.isEmpty() && orderedListeners.isEmpty()) realm.store.liveResults.removeIf(r -> r == this);
    }

    private void remember() {
        reported = new ArrayList<>(rows());
        reportedValues = values(reported);
    }

    private List<JsonElement> values(List<E> objects) {
        List<JsonElement> values = new ArrayList<>();
        for (E e : objects) values.add(realm.store.row((RealmObject) e, true));
        return values;
    }

    /** Called by the store after a commit. */
    void onCommit() {
        // This runs within the store's commit, so listeners fire before that call returns; Realm
        // delivers them on a later turn of the looper.
        if (!loaded) return;
        List<E> now = new ArrayList<>(rows());
        List<JsonElement> nowValues = values(now);
        // The objects kept in the same relative order are a longest common subsequence, where an
        // object whose values did not change counts double (so a moved note is the one reported
        // as deleted and inserted); the others were deleted (old indexes) or inserted (new ones).
        int n = reported.size(), m = now.size();
        int[][] best = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                best[i][j] = Math.max(best[i + 1][j], best[i][j + 1]);
                if (reported.get(i) == now.get(j)) best[i][j] = Math.max(best[i][j], best[i + 1][j + 1] + weight(nowValues, i, j));
            }
        }
        List<Integer> deletions = new ArrayList<>(), insertions = new ArrayList<>(), changes = new ArrayList<>();
        int i = 0, j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && reported.get(i) == now.get(j) && best[i][j] == best[i + 1][j + 1] + weight(nowValues, i, j)) {
                if (weight(nowValues, i, j) == 1) changes.add(j);
                i++;
                j++;
            } else if (j == m || (i < n && best[i + 1][j] >= best[i][j + 1])) {
                deletions.add(i++);
            } else {
                insertions.add(j++);
            }
        }
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet(OrderedCollectionChangeSet.State.UPDATE,
                toArray(deletions), toArray(insertions), toArray(changes));
        if (!changeSet.isEmpty()) report(changeSet);
    }

    private int weight(List<JsonElement> nowValues, int i, int j) {
        return reportedValues.get(i).equals(nowValues.get(j)) ? 2 : 1;
    }

    private void report(OrderedCollectionChangeSet changeSet) {
        remember();
        for (RealmChangeListener<RealmResults<E>> l : new ArrayList<>(listeners)) l.onChange(this);
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> l : new ArrayList<>(orderedListeners)) l.onChange(this, changeSet);
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int k = 0; k < array.length; k++) array[k] = list.get(k);
        return array;
    }
}
