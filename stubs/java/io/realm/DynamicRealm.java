/*
 * Stands in for Realm Java's io.realm.DynamicRealm (in-memory replacement of Realm, only the members the app
 * calls).
 */
package io.realm;

/**
 * The store as a migration sees it: through its schema.
 */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
