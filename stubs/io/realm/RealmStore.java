// Part of the Realm replacement in stubs/ (Realm Java's native store does not load on the JVM);
// it has no Realm counterpart. One RealmStore holds the data of one store file while any Realm
// instance on that file is open. Model classes are read and written by reflection over their
// fields. The file is JSON: the schema version and, per class, its primary key, field types and
// rows (links to other objects by primary key). It is read on open, migrated when older than the
// configuration, and written whole on every commit.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

final class RealmStore {
    /**
     * Every Realm instance on a path shares this store and its objects, so objects created or
     * changed in a write transaction are visible to other threads before commit; Realm shows other
     * threads only committed data.
     */
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().disableHtmlEscaping().create();

    /** One stored class: its schema, and either its raw rows (until a model class asks for it) or its objects. */
    static final class Table {
        final String name;
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        String primaryKey;
        List<JsonObject> rows = new ArrayList<>();
        Class<?> type;
        Map<String, Field> javaFields;
        LinkedHashMap<Object, RealmObject> objects = new LinkedHashMap<>();

        Table(String name) {
            this.name = name;
        }
    }

    final RealmConfiguration config;
    final File file;
    final Map<String, Table> tables = new LinkedHashMap<>();
    final List<RealmResults<?>> liveResults = new ArrayList<>();
    long version;
    long modCount;
    boolean closed;
    Realm writer;
    private int openCount;
    private JsonObject committed;
    private String fileStamp;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
        this.file = new File(config.getPath());
    }

    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = OPEN.get(config.getPath());
        if (store == null) {
            store = new RealmStore(config);
            store.load(store.file.exists() ? store.readFile() : null);
            if (!store.file.exists()) store.write();
            OPEN.put(config.getPath(), store);
        } else if (store.writer == null && !store.stamp().equals(store.fileStamp)) {
            // The file was replaced (a restored backup) or removed: the open objects take its state.
            store.load(store.file.exists() ? store.readFile() : null);
            if (!store.file.exists()) store.write();
            store.notifyResults();
        }
        store.openCount++;
        return store;
    }

    void release(Realm realm) {
        synchronized (RealmStore.class) {
            liveResults.removeIf(r -> r.realm == realm);
            if (writer == realm) cancel();
            if (--openCount == 0) {
                closed = true;
                OPEN.remove(config.getPath());
            }
        }
    }

    // ---- transactions ----

    void begin(Realm realm) {
        // A second writer on this file throws at once here; Realm makes a writer on another thread
        // wait until the first commits or cancels.
        if (writer != null) throw new IllegalStateException("The Realm is already in a write transaction in " + file);
        writer = realm;
    }

    void commit() {
        writer = null;
        write();
        notifyResults();
    }

    void cancel() {
        writer = null;
        load(committed);
        notifyResults();
    }

    void checkInTransaction() {
        if (writer == null) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    private void notifyResults() {
        modCount++;
        for (RealmResults<?> results : new ArrayList<>(liveResults)) results.onCommit();
    }

    // ---- file ----

    private String stamp() {
        return file.lastModified() + ":" + file.length();
    }

    private JsonObject readFile() {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            // Realm reports a file it cannot read or write with RealmFileException; here it is
            // IllegalStateException.
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    private void write() {
        committed = snapshot();
        File temp = new File(file.getPath() + ".tmp");
        writeTo(temp, committed);
        if (!temp.renameTo(file)) throw new IllegalStateException("Could not write " + file);
        fileStamp = stamp();
    }

    void writeCopy(File destination) {
        // A file already at the destination is overwritten here; Realm's writeCopyTo refuses a
        // destination that exists.
        writeTo(destination, snapshot());
    }

    private static void writeTo(File destination, JsonObject root) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(destination), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + destination, e);
        }
    }

    private JsonObject snapshot() {
        JsonObject classes = new JsonObject();
        for (Table t : tables.values()) {
            // A class with no fields yet is left out of the file, so it is gone on the next open;
            // Realm keeps an empty class.
            if (t.fields.isEmpty()) continue;
            JsonObject table = new JsonObject();
            table.addProperty("primaryKey", t.primaryKey);
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, String> f : t.fields.entrySet()) fields.addProperty(f.getKey(), f.getValue());
            table.add("fields", fields);
            JsonArray rows = new JsonArray();
            if (t.type == null) {
                for (JsonObject row : t.rows) rows.add(row);
            } else {
                for (RealmObject o : t.objects.values()) rows.add(row(o, false));
            }
            table.add("rows", rows);
            classes.add(t.name, table);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", version);
        root.add("classes", classes);
        return root;
    }

    /**
     * Takes the state of a file (null: none yet), migrates it when its version is older, and
     * refills the classes already in use, keeping the instances whose primary keys remain.
     */
    private void load(JsonObject root) {
        for (Table t : tables.values()) {
            t.fields.clear();
            t.primaryKey = null;
            t.rows = new ArrayList<>();
        }
        version = config.getSchemaVersion();
        if (root != null) {
            version = root.get("schemaVersion").getAsLong();
            for (Map.Entry<String, JsonElement> c : root.getAsJsonObject("classes").entrySet()) {
                JsonObject table = c.getValue().getAsJsonObject();
                Table t = tables.computeIfAbsent(c.getKey(), Table::new);
                t.primaryKey = table.get("primaryKey").isJsonNull() ? null : table.get("primaryKey").getAsString();
                for (Map.Entry<String, JsonElement> f : table.getAsJsonObject("fields").entrySet()) {
                    t.fields.put(f.getKey(), f.getValue().getAsString());
                }
                for (JsonElement row : table.getAsJsonArray("rows")) t.rows.add(row.getAsJsonObject());
            }
        }
        boolean migrated = false;
        if (version > config.getSchemaVersion()) {
            throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion()
                    + " is less than last set version " + version + ".");
        }
        if (version < config.getSchemaVersion()) {
            if (config.getMigration() == null) {
                throw new RealmMigrationNeededException(file.getPath(), "Migration is required due to the schema version going from "
                        + version + " to " + config.getSchemaVersion() + ".");
            }
            config.getMigration().migrate(new DynamicRealm(this), version, config.getSchemaVersion());
            version = config.getSchemaVersion();
            migrated = true;
        }
        List<Table> bound = new ArrayList<>();
        for (Table t : tables.values()) if (t.type != null) bound.add(t);
        for (Table t : bound) checkSchema(t, t.type);
        for (Table t : bound) prepare(t);
        for (Table t : bound) populate(t);
        committed = root;
        if (migrated) write();
        fileStamp = stamp();
    }

    // ---- model classes ----

    static String className(Class<?> type) {
        RealmClass annotation = type.getAnnotation(RealmClass.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : type.getSimpleName();
    }

    /** The table of a model class, filled with its objects on first use. */
    Table table(Class<?> type) {
        String name = className(type);
        Table t = tables.get(name);
        if (t != null && t.type == type) return t;
        if (t == null) {
            t = new Table(name);
            tables.put(name, t);
        }
        checkSchema(t, type);
        t.type = type;
        prepare(t);
        populate(t);
        return t;
    }

    private void checkSchema(Table t, Class<?> type) {
        Map<String, Field> javaFields = new LinkedHashMap<>();
        LinkedHashMap<String, String> schema = new LinkedHashMap<>();
        String primaryKey = null;
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                f.setAccessible(true);
                javaFields.put(f.getName(), f);
                schema.put(f.getName(), typeName(f.getGenericType()));
                if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f.getName();
            }
        }
        // Every model class needs a @PrimaryKey here; Realm also stores classes without one.
        if (primaryKey == null) throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey field.");
        // A stored class is checked against its model only on first use here; Realm checks every
        // class of the schema when the file opens.
        if (t.fields.isEmpty()) {
            t.fields.putAll(schema);
            t.primaryKey = primaryKey;
        } else if (!t.fields.equals(schema) || !primaryKey.equals(t.primaryKey)) {
            throw new RealmMigrationNeededException(file.getPath(), "Migration is required: the stored class " + t.name
                    + " has fields " + t.fields + " (primary key " + t.primaryKey + "), the model " + schema
                    + " (primary key " + primaryKey + ").");
        }
        t.javaFields = javaFields;
    }

    static String typeName(Type type) {
        if (type instanceof ParameterizedType) {
            return "RealmList<" + typeName(((ParameterizedType) type).getActualTypeArguments()[0]) + ">";
        }
        Class<?> c = (Class<?>) type;
        if (c.isPrimitive()) return c.getName();
        if (RealmModel.class.isAssignableFrom(c)) return className(c);
        return c.getSimpleName();
    }

    /** Takes the instances for the table's rows: the stored one with the same key, or a new one. */
    private void prepare(Table t) {
        LinkedHashMap<Object, RealmObject> next = new LinkedHashMap<>();
        for (JsonObject row : t.rows) {
            Object key = key(row.get(t.primaryKey));
            RealmObject o = t.objects.get(key);
            next.put(key, o != null ? o : newInstance(t.type));
        }
        for (RealmObject o : t.objects.values()) {
            if (!next.containsValue(o)) o.removed = true;
        }
        t.objects = next;
    }

    private void populate(Table t) {
        List<JsonObject> rows = t.rows;
        t.rows = null;
        for (JsonObject row : rows) {
            RealmObject o = t.objects.get(key(row.get(t.primaryKey)));
            for (Field f : t.javaFields.values()) set(o, f, fromJson(row.get(f.getName()), f.getGenericType()));
            o.realmStore = this;
            o.removed = false;
        }
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments.", e);
        }
    }

    private static Object key(Object value) {
        if (value instanceof JsonPrimitive) {
            JsonPrimitive p = (JsonPrimitive) value;
            return p.isNumber() ? (Object) p.getAsLong() : p.getAsString();
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    Field field(Class<?> type, String name) {
        Field f = table(type).javaFields.get(name);
        if (f == null) throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + className(type) + "'.");
        return f;
    }

    static Object get(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object o, Field f, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON values ----

    /** A stored object as a row; deep puts linked objects in whole (to tell changes), else their keys. */
    JsonObject row(RealmObject o, boolean deep) {
        JsonObject row = new JsonObject();
        for (Field f : table(o.getClass()).javaFields.values()) row.add(f.getName(), toJson(get(o, f), deep));
        return row;
    }

    private JsonElement toJson(Object value, boolean deep) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof String) return new JsonPrimitive((String) value);
        if (value instanceof Date) return new JsonPrimitive(((Date) value).getTime());
        if (value instanceof RealmObject) {
            RealmObject o = (RealmObject) value;
            return deep ? row(o, true) : toJson(get(o, field(o.getClass(), table(o.getClass()).primaryKey)), false);
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object e : (List<?>) value) array.add(toJson(e, deep));
            return array;
        }
        throw new IllegalArgumentException("Unsupported field value " + value.getClass());
    }

    private Object fromJson(JsonElement value, Type type) {
        if (type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            RealmList<Object> list = new RealmList<>();
            if (value != null && value.isJsonArray()) {
                for (JsonElement e : value.getAsJsonArray()) {
                    Object item = fromJson(e, element);
                    if (item != null || !RealmModel.class.isAssignableFrom((Class<?>) element)) list.add(item);
                }
            }
            return list;
        }
        Class<?> c = (Class<?>) type;
        if (value == null || value.isJsonNull()) {
            if (!c.isPrimitive()) return null;
            if (c == boolean.class) return false;
            value = new JsonPrimitive(0);
        }
        if (c == int.class || c == Integer.class) return value.getAsInt();
        if (c == long.class || c == Long.class) return value.getAsLong();
        if (c == float.class || c == Float.class) return value.getAsFloat();
        if (c == double.class || c == Double.class) return value.getAsDouble();
        if (c == short.class || c == Short.class) return value.getAsShort();
        if (c == byte.class || c == Byte.class) return value.getAsByte();
        if (c == boolean.class || c == Boolean.class) return value.getAsBoolean();
        if (c == String.class) return value.getAsString();
        if (c == Date.class) return new Date(value.getAsLong());
        if (RealmModel.class.isAssignableFrom(c)) return table(c).objects.get(key(value));
        throw new IllegalArgumentException("Unsupported field type " + c);
    }

    /** A number in the type of a field: copyToRealm and createObject take any integer for a long key. */
    static Object convert(Object value, Class<?> c) {
        if (!(value instanceof Number)) return value;
        Number n = (Number) value;
        if (c == int.class || c == Integer.class) return n.intValue();
        if (c == long.class || c == Long.class) return n.longValue();
        if (c == short.class || c == Short.class) return n.shortValue();
        if (c == byte.class || c == Byte.class) return n.byteValue();
        if (c == float.class || c == Float.class) return n.floatValue();
        if (c == double.class || c == Double.class) return n.doubleValue();
        return value;
    }

    // ---- writes ----

    <E> E createObject(Class<E> type, Object primaryKey) {
        checkInTransaction();
        Table t = table(type);
        Object key = key(primaryKey);
        if (t.objects.containsKey(key)) {
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKey + " .");
        }
        RealmObject o = newInstance(type);
        for (Field f : t.javaFields.values()) {
            if (f.getName().equals(t.primaryKey)) set(o, f, convert(primaryKey, f.getType()));
            else if (f.getType() == RealmList.class) set(o, f, new RealmList<>());
        }
        o.realmStore = this;
        t.objects.put(key, o);
        modCount++;
        return type.cast(o);
    }

    /** Stores a copy of an unmanaged object (linked objects too), replacing the one with its key. */
    @SuppressWarnings("unchecked")
    <E> E copyIn(E object) {
        checkInTransaction();
        RealmObject source = (RealmObject) object;
        modCount++;
        if (source.realmStore == this && !source.removed) return object;
        Table t = table(object.getClass());
        Object key = key(get(source, t.javaFields.get(t.primaryKey)));
        RealmObject target = t.objects.get(key);
        if (target == null) {
            target = newInstance(object.getClass());
            target.realmStore = this;
            t.objects.put(key, target);
        }
        for (Field f : t.javaFields.values()) {
            // As in Realm, a stored object's list is never null, only empty.
            Object value = get(source, f);
            set(target, f, value == null && f.getType() == RealmList.class ? new RealmList<>() : managedCopy(value));
        }
        return (E) target;
    }

    private Object managedCopy(Object value) {
        if (value instanceof RealmObject) return copyIn(value);
        if (value instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) value) list.add(managedCopy(e));
            return list;
        }
        return value;
    }

    /** A detached deep copy of a stored object. */
    static Object copyOut(Object value) {
        if (value instanceof RealmObject) {
            RealmObject source = (RealmObject) value;
            RealmObject copy = newInstance(source.getClass());
            for (Field f : source.realmStore.table(source.getClass()).javaFields.values()) {
                set(copy, f, copyOut(get(source, f)));
            }
            return copy;
        }
        if (value instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) value) list.add(copyOut(e));
            return list;
        }
        return value;
    }

    /** Removes a stored object, and the links to it from lists and fields of the other objects. */
    void delete(RealmObject o) {
        checkInTransaction();
        // An object that was already deleted is not refused here; Realm throws
        // IllegalStateException for an object that is no longer valid.
        Table t = table(o.getClass());
        t.objects.remove(key(get(o, t.javaFields.get(t.primaryKey))));
        o.removed = true;
        for (Table other : tables.values()) {
            if (other.type == null) continue;
            for (Field f : other.javaFields.values()) {
                if (f.getType() != RealmList.class && f.getType() != o.getClass()) continue;
                for (RealmObject holder : other.objects.values()) {
                    Object value = get(holder, f);
                    if (value == o) set(holder, f, null);
                    else if (value instanceof RealmList) ((RealmList<?>) value).removeIf(e -> e == o);
                }
            }
        }
        modCount++;
    }
}
