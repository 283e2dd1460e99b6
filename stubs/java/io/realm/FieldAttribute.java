/*
 * Stands in for Realm Java's io.realm.FieldAttribute (in-memory replacement of Realm, only the members the app
 * calls).
 */
package io.realm;

/**
 * Attributes of a field added with {@link RealmObjectSchema#addField}.
 */
public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
