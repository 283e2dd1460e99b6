/*
 * Stands in for Realm Java's io.realm.DynamicRealmObject (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm;

import java.lang.reflect.Field;

/**
 * A stored object seen by field name during a migration. Reads and writes go to the object's
 * fields; the field must be in the class's schema and in the model class.
 */
public class DynamicRealmObject {

    private final RealmObjectSchema schema;
    private final Object object;

    DynamicRealmObject(RealmObjectSchema schema, Object object) {
        this.schema = schema;
        this.object = object;
    }

    public int getInt(String fieldName) {
        Object value = RealmStore.get(field(fieldName), object);
        if (value == null) throw new IllegalStateException("Field '" + fieldName + "' is null.");
        return ((Number) value).intValue();
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void set(String fieldName, Object value) {
        schema.store.checkWrite();
        Field f = field(fieldName);
        RealmStore.set(f, object, RealmStore.coerce(value, f.getType()));
    }

    private Field field(String fieldName) {
        synchronized (schema.store) {
            schema.info(fieldName);
        }
        return RealmStore.field(object.getClass(), fieldName);
    }
}
