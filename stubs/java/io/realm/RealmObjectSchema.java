/*
 * Stands in for Realm Java's io.realm.RealmObjectSchema (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One class of a store's schema: its fields with their attributes and its primary key. Made from
 * the model class's fields and annotations when the class is first used, or by
 * {@link RealmSchema#create}; a migration changes it. The primary key named here is the one the
 * {@code ...OrUpdate} calls go by.
 */
public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    static final class FieldInfo {
        final Class<?> type;
        boolean indexed;
        boolean required;

        FieldInfo(Class<?> type) {
            this.type = type;
            required = type.isPrimitive();
        }
    }

    final RealmStore store;
    final String className;
    /** The model class whose objects the store keeps; null while only a migration knows the class. */
    Class<?> modelClass;
    final Map<String, FieldInfo> fields = new LinkedHashMap<>();
    String primaryKey;

    RealmObjectSchema(RealmStore store, String className, Class<?> modelClass) {
        this.store = store;
        this.className = className;
        this.modelClass = modelClass;
        if (modelClass == null) return;
        for (Field f : RealmStore.fields(modelClass)) {
            FieldInfo info = new FieldInfo(f.getType());
            info.required |= f.isAnnotationPresent(Required.class);
            info.indexed = f.isAnnotationPresent(Index.class);
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                primaryKey = f.getName();
                info.indexed = true;
            }
            fields.put(f.getName(), info);
        }
    }

    FieldInfo info(String fieldName) {
        FieldInfo info = fields.get(fieldName);
        if (info == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return info;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        synchronized (store) {
            if (fields.containsKey(fieldName)) {
                throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
            }
            FieldInfo info = new FieldInfo(fieldType);
            for (FieldAttribute attribute : attributes) {
                switch (attribute) {
                    case PRIMARY_KEY:
                        if (primaryKey != null) {
                            throw new IllegalStateException("A primary key is already defined in '" + className + "'");
                        }
                        primaryKey = fieldName;
                        info.indexed = true;
                        break;
                    case INDEXED:
                        info.indexed = true;
                        break;
                    case REQUIRED:
                        info.required = true;
                        break;
                }
            }
            fields.put(fieldName, info);
            return this;
        }
    }

    public RealmObjectSchema addIndex(String fieldName) {
        synchronized (store) {
            FieldInfo info = info(fieldName);
            if (info.indexed) throw new IllegalStateException(fieldName + " already has an index.");
            info.indexed = true;
            return this;
        }
    }

    /** Also drops the index that came with the key. */
    public RealmObjectSchema removePrimaryKey() {
        synchronized (store) {
            if (primaryKey == null) throw new IllegalStateException(className + " doesn't have a primary key.");
            fields.get(primaryKey).indexed = false;
            primaryKey = null;
            return this;
        }
    }

    public boolean isPrimaryKey(String fieldName) {
        synchronized (store) {
            info(fieldName);
            return fieldName.equals(primaryKey);
        }
    }

    public boolean hasIndex(String fieldName) {
        synchronized (store) {
            return info(fieldName).indexed;
        }
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        synchronized (store) {
            FieldInfo info = info(fieldName);
            if (nullable && info.type.isPrimitive()) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of a primitive type cannot be nullable.");
            }
            info.required = !nullable;
            return this;
        }
    }

    /** Runs the function on every stored object of the class; its writes go to the objects. */
    public RealmObjectSchema transform(Function function) {
        if (modelClass != null) {
            for (Object o : store.all(modelClass)) function.apply(new DynamicRealmObject(this, o));
        }
        return this;
    }
}
