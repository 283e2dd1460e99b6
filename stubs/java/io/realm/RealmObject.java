/*
 * Stands in for Realm Java's io.realm.RealmObject (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm;

/**
 * Base class of the model classes. An instance the store holds is "managed": queries hand it out
 * and setters called on it in a transaction change the stored data. Any other instance is
 * unmanaged.
 */
public abstract class RealmObject implements RealmModel {

    /** The store holding this very instance; null when unmanaged. Transient: Gson skips it. */
    transient RealmStore store;

    public final boolean isManaged() {
        return store != null;
    }

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        return store == null || store.isLive(this);
    }

    public final void deleteFromRealm() {
        managedStore().delete(java.util.Collections.singletonList(this));
    }

    /** The listener runs after each commit that changed or deleted this object. */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        managedStore().addListener(null, this, listener);
    }

    public final void removeAllChangeListeners() {
        managedStore().removeListeners(this);
    }

    private RealmStore managedStore() {
        if (store == null) {
            throw new IllegalArgumentException("This RealmObject is unmanaged (created outside of Realm).");
        }
        return store;
    }
}
