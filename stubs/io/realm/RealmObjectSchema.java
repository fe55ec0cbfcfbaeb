// Stand-in for Realm Java's io.realm.RealmObjectSchema (the Realm replacement in stubs/): the
// fields of one stored class. Rows stored before a field was added read as its default value.
package io.realm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private static final Map<Class<?>, Class<?>> PRIMITIVES = Map.of(Boolean.class, boolean.class,
            Integer.class, int.class, Long.class, long.class, Float.class, float.class,
            Double.class, double.class, Short.class, short.class, Byte.class, byte.class);

    private final RealmStore.Table table;

    RealmObjectSchema(RealmStore.Table table) {
        this.table = table;
    }

    public boolean hasField(String fieldName) {
        return table.fields.containsKey(fieldName);
    }

    /** A REQUIRED boxed type is stored like its primitive: Boolean becomes boolean. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<FieldAttribute> list = Arrays.asList(attributes);
        // Any class is taken as a type here; Realm rejects types it does not support.
        Class<?> type = list.contains(FieldAttribute.REQUIRED) ? PRIMITIVES.getOrDefault(fieldType, fieldType) : fieldType;
        add(fieldName, RealmStore.typeName(type));
        // This replaces an earlier primary key; Realm refuses a second one.
        if (list.contains(FieldAttribute.PRIMARY_KEY)) table.primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        add(fieldName, "RealmList<" + primitiveType.getSimpleName() + ">");
        return this;
    }

    private void add(String fieldName, String type) {
        if (hasField(fieldName)) throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        table.fields.put(fieldName, type);
    }
}
