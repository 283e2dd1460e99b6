/*
 * Stands in for Realm Java's io.realm.RealmMigration (in-memory replacement of Realm, only the members the app
 * calls).
 */
package io.realm;

/**
 * Runs when a store is opened whose schema version is lower than the configuration's.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
