/*
 * Stands in for Realm Java's io.realm.RealmResults (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The live answer of a query: it keeps the query and runs it again whenever the stored data has
 * changed since (an insert or delete, a commit, a rollback), so it follows the data as Realm's
 * results do. Iteration walks the rows as they were when it began. Usable while its Realm is open.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> type;
    private final Predicate<Object> filter;
    private final String sortField;
    private final Sort sortOrder;
    private final long limit;
    private List<E> rows;
    private long seenVersion;

    RealmResults(Realm realm, Class<E> type, Predicate<Object> filter, String sortField, Sort sortOrder, long limit) {
        this.realm = realm;
        this.type = type;
        this.filter = filter;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.limit = limit;
    }

    private List<E> rows() {
        realm.checkOpen();
        long version = realm.store.version;
        if (rows == null || version != seenVersion) {
            seenVersion = version;
            rows = RealmQuery.run(realm.store, type, filter, sortField, sortOrder, limit);
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    /** Throws IndexOutOfBoundsException when there are no rows. */
    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return current.get(0);
    }

    /** New live results of the same query in the given order. */
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmStore.field(type, fieldName);
        return new RealmResults<>(realm, type, filter, fieldName, sortOrder, limit);
    }

    /** Deletes every object in the results; needs a write transaction. */
    public boolean deleteAllFromRealm() {
        List<E> doomed = rows();
        realm.store.delete(doomed);
        return !doomed.isEmpty();
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    /** The listener runs after each commit that changed the rows or a value in them. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.checkOpen();
        realm.store.addListener(realm, this, listener);
    }

    public void removeAllChangeListeners() {
        realm.store.removeListeners(this);
    }
}
