/*
 * Stands in for Realm Java's io.realm.Sort (in-memory replacement of Realm, only the members the app
 * calls).
 */
package io.realm;

/**
 * Sort order of a query or results.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
