/*
 * Stands in for Realm Java's io.realm.RealmQuery (in-memory replacement of Realm, only the members
 * the app calls).
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * A query over the stored objects of one class, on its Java field names. Each condition is added
 * to the query itself (the returned query is this one). Conditions are ANDed; {@link #or()} starts
 * an alternative, so AND binds tighter than OR; {@link #beginGroup()}/{@link #endGroup()}
 * bracket a part. Then sort, then limit.
 */
public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> type;
    /** Open groups, innermost first; a group is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    /**
     * Conditions are added without checking the handle, unlike Realm, which checks at each
     * condition that it is open and on its thread; here only findAll checks, and only for closing.
     */
    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    /**
     * The field is looked up by name, but its type is not checked against the value, unlike Realm,
     * which throws on a type mismatch when the condition is added. Here a mismatch only throws
     * when a non-null stored value is tested: from compare, or from the String cast in beginsWith.
     */
    private RealmQuery<E> on(String fieldName, Predicate<Object> test) {
        Field f = RealmStore.field(type, fieldName);
        return add(o -> test.test(RealmStore.get(f, o)));
    }

    private RealmQuery<E> compared(String fieldName, Object value, IntPredicate test) {
        return on(fieldName, v -> v != null && test.test(compare(v, value)));
    }

    private static Predicate<Object> compile(List<List<Predicate<Object>>> group) {
        List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        for (List<Predicate<Object>> all : group) alternatives.add(new ArrayList<>(all));
        return o -> {
            for (List<Predicate<Object>> all : alternatives) {
                boolean match = true;
                for (Predicate<Object> p : all) {
                    if (!p.test(o)) {
                        match = false;
                        break;
                    }
                }
                if (match) return true;
            }
            return false;
        };
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return on(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return on(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return on(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return on(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return on(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return on(fieldName, v -> v != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return compared(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return compared(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return compared(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return compared(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return compared(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return compared(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return compared(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return compared(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return compared(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return compared(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return compared(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return compared(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1) throw new IllegalStateException("endGroup() without beginGroup()");
        return add(compile(groups.pop()));
    }

    // ---- order and limit ----

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        RealmStore.field(type, fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        this.limit = limit;
        return this;
    }

    // ---- results ----

    public RealmResults<E> findAll() {
        // Checks only that the handle is not closed; Realm's own findAll also throws when called
        // from a thread other than the handle's.
        realm.checkOpen();
        if (groups.size() != 1) throw new IllegalStateException("Missing endGroup()");
        return new RealmResults<>(realm, type, compile(groups.peek()), sortField, sortOrder, limit);
    }

    /** The first match in the query's order, or null. */
    public E findFirst() {
        List<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().size();
    }

    /** Long for integer fields, Double for float and double fields; null when nothing matches. */
    public Number max(String fieldName) {
        return aggregate(fieldName, 1);
    }

    public Number min(String fieldName) {
        return aggregate(fieldName, -1);
    }

    private Number aggregate(String fieldName, int sign) {
        Field f = RealmStore.field(type, fieldName);
        Number best = null;
        for (E o : findAll()) {
            Number v = (Number) RealmStore.get(f, o);
            if (v != null && (best == null || sign * compare(v, best) > 0)) best = v;
        }
        if (best == null) return null;
        return best instanceof Float || best instanceof Double ? (Number) best.doubleValue() : (Number) best.longValue();
    }

    /** Runs a query: the stored objects of the class that match, sorted, limited. */
    @SuppressWarnings("unchecked")
    static <E> List<E> run(RealmStore store, Class<E> type, Predicate<Object> filter, String sortField, Sort order, long limit) {
        List<E> rows = new ArrayList<>();
        for (Object o : store.all(type)) {
            if (filter.test(o)) rows.add((E) o);
        }
        if (sortField != null) {
            Field f = RealmStore.field(type, sortField);
            Comparator<Object> byField = (a, b) -> compareNullsFirst(RealmStore.get(f, a), RealmStore.get(f, b));
            rows.sort(order == Sort.DESCENDING ? byField.reversed() : byField);
        }
        if (limit >= 0 && rows.size() > limit) rows = new ArrayList<>(rows.subList(0, (int) limit));
        return Collections.unmodifiableList(rows);
    }

    // ---- value comparison ----

    private static boolean equal(Object stored, Object value) {
        if (stored == null || value == null) return stored == value;
        return compare(stored, value) == 0;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return compare(a, b);
    }

    private static boolean integral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (integral(a) && integral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getSimpleName() + " with " + b.getClass().getSimpleName());
    }
}
