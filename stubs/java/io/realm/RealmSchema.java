/*
 * Stands in for Realm Java's io.realm.RealmSchema (in-memory replacement of Realm, only the members the app
 * calls).
 */
package io.realm;

/**
 * The classes of a store, by simple class name.
 */
public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** Returns null when the store has no such class. */
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            return store.schema.get(className);
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schema.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            RealmObjectSchema created = new RealmObjectSchema(store, className, null);
            store.schema.put(className, created);
            return created;
        }
    }
}
