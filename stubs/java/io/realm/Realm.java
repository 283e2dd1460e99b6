/*
 * Stands in for Realm Java's io.realm.Realm (in-memory replacement of Realm, only the members the
 * app calls; Realm's native core cannot load on this JVM).
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One open handle on the store of a configuration. All handles of a configuration, on every
 * thread, share one in-memory store; nothing is written to disk. Objects handed out are the
 * stored instances; the copy methods store copies. Writes need a write transaction, which one
 * thread at a time holds; the listeners of live results and objects run after each commit on the
 * Looper of the thread that registered them.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private volatile boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
        store.opened();
    }

    // ---- opening ----

    /** Sets up the default configuration ("default.realm", schema version 0) unless one is set. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm(openStore(configuration));
    }

    /**
     * The configuration's store, made on first use at the configuration's schema version. A store
     * at a lower version is migrated first, inside a write transaction.
     */
    private static RealmStore openStore(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (Realm.class) {
            store = STORES.get(configuration.name);
            if (store == null) {
                store = new RealmStore(configuration.name, configuration.schemaVersion);
                STORES.put(configuration.name, store);
            }
        }
        synchronized (store) {
            long old = store.schemaVersion;
            long wanted = configuration.schemaVersion;
            if (old > wanted) {
                throw new IllegalArgumentException("Provided schema version " + wanted + " is less than last set version " + old + ".");
            }
            if (old < wanted) {
                if (configuration.migration == null) {
                    throw new IllegalStateException("Migration is required due to schema version " + old + " -> " + wanted);
                }
                store.begin();
                try {
                    configuration.migration.migrate(new DynamicRealm(store), old, wanted);
                    store.schemaVersion = wanted;
                    store.commit();
                } finally {
                    if (store.inTransaction()) store.cancel();
                }
            }
        }
        return store;
    }

    /**
     * Drops the configuration's store and its listeners; the next open starts empty. Handles still
     * open keep the dropped store.
     */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        RealmStore dropped = STORES.remove(configuration.name);
        if (dropped != null) dropped.removeAllListeners();
        return dropped != null;
    }

    /** Closing the thread's last open handle rolls back a write transaction left open. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        store.removeListeners(this);
        store.closed();
    }

    public boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    // ---- reading ----

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        store.schemaOf(clazz);
        return new RealmQuery<>(this, clazz);
    }

    /** A detached copy of a stored object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (realmObject == null || !store.isLive(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return RealmStore.copy(realmObject);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E o : realmObjects) copies.add(copyFromRealm(o));
        return copies;
    }

    // ---- transactions ----

    /** Waits while another thread holds the write transaction. */
    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    /** Ends the transaction and schedules the change listeners. */
    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    /** Puts back every object and value as they were when the transaction began. */
    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    public boolean isInTransaction() {
        return !closed && store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    // ---- writing (inside a transaction) ----

    /** Stores a copy and returns the stored instance; a duplicate primary key throws. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        return store.add(object, false);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E o : objects) stored.add(copyToRealm(o));
        return stored;
    }

    /** Overwrites the stored object with the same primary key, or stores a copy. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.add(object, true);
    }

    public void insert(RealmModel object) {
        copyToRealm(object);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel o : objects) copyToRealm(o);
    }

    /** As copyToRealmOrUpdate, but an object without a @PrimaryKey is inserted, as Realm does. */
    public void insertOrUpdate(RealmModel object) {
        checkOpen();
        store.add(object, object != null && store.schemaOf(object.getClass()).primaryKey != null);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel o : objects) insertOrUpdate(o);
    }
}
