/*
 * Stands in for Realm Java's io.realm.RealmChangeListener (in-memory replacement of Realm, only the members the app
 * calls).
 */
package io.realm;

/**
 * Called on the registering thread's Looper after a commit changed the watched results or object.
 */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
