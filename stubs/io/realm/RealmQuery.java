// Stand-in for Realm Java's io.realm.RealmQuery (the Realm replacement in stubs/). Conditions
// join with AND; or() starts another alternative, so a.b.or().c.d means (a AND b) OR (c AND d).
// Numbers compare by value whatever their boxed type. Without sort() the order is the stored order.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    /** The alternatives, each a list of conditions that must all hold. */
    private final List<List<Predicate<Object>>> branches = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        branches.add(new ArrayList<>());
        realm.store.table(clazz);
    }

    private boolean test(Object o) {
        for (List<Predicate<Object>> branch : branches) {
            boolean all = true;
            for (Predicate<Object> p : branch) all = all && p.test(o);
            if (all) return true;
        }
        return false;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> valueTest) {
        Field field = realm.store.field(clazz, fieldName);
        branches.get(branches.size() - 1).add(o -> valueTest.test(RealmStore.get(o, field)));
        return this;
    }

    private static boolean same(Object value, Object wanted) {
        if (value instanceof Number && wanted instanceof Number) return compare(value, wanted) == 0;
        return value == null ? wanted == null : value.equals(wanted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // In each equalTo and in, a value of a type the field cannot hold matches nothing here;
        // Realm rejects such a mismatch with IllegalArgumentException.
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return anyOf(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return anyOf(fieldName, values);
    }

    private RealmQuery<E> anyOf(String fieldName, Number[] values) {
        return add(fieldName, v -> {
            for (Number value : values) if (same(v, value)) return true;
            return false;
        });
    }

    public RealmQuery<E> or() {
        branches.add(new ArrayList<>());
        return this;
    }

    // ---- order ----

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = realm.store.field(clazz, fieldName);
        Comparator<Object> next = (a, b) -> compare(RealmStore.get(a, field), RealmStore.get(b, field));
        if (sortOrder == Sort.DESCENDING) next = next.reversed();
        order = order == null ? next : order.thenComparing(next);
        return this;
    }

    // ---- results ----

    /** Runs the query on the current state of the store. */
    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> found = new ArrayList<>();
        for (RealmObject o : realm.store.table(clazz).objects.values()) {
            if (test(o)) found.add((E) o);
        }
        if (order != null) found.sort(order);
        return found;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, this, false);
    }

    public RealmResults<E> findAllAsync() {
        realm.checkOpen();
        return new RealmResults<>(realm, this, true);
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The largest value of a number field, as Long (or Double for decimals); null with no rows. */
    public Number max(String fieldName) {
        realm.checkOpen();
        Field field = realm.store.field(clazz, fieldName);
        Number max = null;
        for (E o : run()) {
            // A field that is not a number fails here with ClassCastException, and only once a row
            // matches; Realm throws IllegalArgumentException for it.
            Number value = (Number) RealmStore.get(o, field);
            if (value != null && (max == null || compare(value, max) > 0)) max = value;
        }
        if (max == null) return null;
        return max instanceof Float || max instanceof Double ? (Number) max.doubleValue() : (Number) max.longValue();
    }
}
