/*
 * Stands in for Realm Java's io.realm.RealmModel (in-memory replacement of Realm, only the members the app
 * calls).
 */
package io.realm;

/**
 * Marker of a model class. Model classes usually extend {@link RealmObject}.
 */
public interface RealmModel {
}
