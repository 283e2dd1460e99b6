/*
 * Part of the stand-in for Realm Java (in-memory replacement of Realm, only the members the app
 * calls). Not a Realm class: the store that all Realm instances of one configuration share.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects kept per model class (the stored instances are the managed objects), the schema, the
 * write lock with its rollback snapshot, and the change listeners. Every member that touches the
 * data locks the store; a write transaction belongs to one thread at a time.
 */
final class RealmStore {

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final String name;
    long schemaVersion;
    /** Raised on every change of the stored data; live results re-run their query when it moves. */
    volatile long version;
    final Map<String, RealmObjectSchema> schema = new LinkedHashMap<>();

    /**
     * Writes go straight into these shared lists, so other threads see them as soon as they are
     * made, before the commit, unlike Realm, where other threads see a write transaction's changes
     * only after it commits.
     */
    private Map<Class<?>, List<Object>> objects = new HashMap<>();
    /**
     * Stored instances are plain objects that any thread can read or write, unlike Realm's managed
     * objects, which throw IllegalStateException when used from a thread other than their Realm's.
     */
    private final Set<Object> live = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Registration> listeners = new ArrayList<>();
    private volatile Thread writer;
    /** Open Realm handles per thread; closing a thread's last one rolls back its open transaction. */
    private final Map<Thread, Integer> handles = new HashMap<>();
    private Map<Class<?>, List<Object>> savedObjects;
    private Map<Object, Object[]> savedValues;

    RealmStore(String name, long schemaVersion) {
        this.name = name;
        this.schemaVersion = schemaVersion;
    }

    // ---- fields of model classes ----

    /** The stored fields: declared, non-static, non-transient, not @Ignore, up to RealmObject. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return Collections.unmodifiableList(list);
        });
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + type.getSimpleName());
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object[] values(Object o) {
        List<Field> fs = fields(o.getClass());
        Object[] values = new Object[fs.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = get(fs.get(i), o);
            values[i] = v instanceof Date ? new Date(((Date) v).getTime()) : v;
        }
        return values;
    }

    static void setValues(Object o, Object[] values) {
        List<Field> fs = fields(o.getClass());
        for (int i = 0; i < values.length; i++) set(fs.get(i), o, values[i]);
    }

    /** A detached copy with the same stored field values. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E source) {
        try {
            Constructor<?> c = source.getClass().getDeclaredConstructor();
            c.setAccessible(true);
            E copy = (E) c.newInstance();
            setValues(copy, values(source));
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(source.getClass().getSimpleName() + " needs a no-argument constructor", e);
        }
    }

    /** Converts a number to the numeric type of a field; other values pass unchanged. */
    static Object coerce(Object v, Class<?> type) {
        if (!(v instanceof Number)) return v;
        Number n = (Number) v;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        return v;
    }

    // ---- schema ----

    /** The schema of a model class, made from its fields when the class is first used. */
    synchronized RealmObjectSchema schemaOf(Class<?> type) {
        // A model class that is not yet in the schema is added on first use, unlike Realm, which
        // throws for a class that is not part of the schema its Realm was opened with.
        RealmObjectSchema s = schema.get(type.getSimpleName());
        if (s == null) {
            s = new RealmObjectSchema(this, type.getSimpleName(), type);
            schema.put(s.className, s);
        } else if (s.modelClass == null) {
            s.modelClass = type;
        }
        return s;
    }

    // ---- data ----

    synchronized List<Object> all(Class<?> type) {
        List<Object> list = objects.get(type);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    synchronized boolean isLive(Object o) {
        return live.contains(o);
    }

    void checkWrite() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /**
     * Stores a copy of the object (or, when update is set, overwrites the stored object with the
     * same primary key) and returns the stored instance. A stored instance is returned as is.
     */
    synchronized <E> E add(E object, boolean update) {
        checkWrite();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        Class<?> type = object.getClass();
        String key = schemaOf(type).primaryKey;
        if (update && key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + type);
        }
        if (live.contains(object)) return object;
        if (key != null) {
            Field f = field(type, key);
            Object value = get(f, object);
            for (Object stored : objects.getOrDefault(type, Collections.emptyList())) {
                if (Objects.equals(get(f, stored), value)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + value + " (" + type.getSimpleName() + ")");
                    }
                    setValues(stored, values(object));
                    version++;
                    @SuppressWarnings("unchecked") E e = (E) stored;
                    return e;
                }
            }
        }
        E copy = copy(object);
        objects.computeIfAbsent(type, t -> new ArrayList<>()).add(copy);
        live.add(copy);
        if (copy instanceof RealmObject) ((RealmObject) copy).store = this;
        version++;
        return copy;
    }

    synchronized void delete(Collection<?> doomed) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(doomed);
        gone.retainAll(live);
        if (gone.isEmpty()) return;
        for (List<Object> list : objects.values()) list.removeIf(gone::contains);
        live.removeAll(gone);
        version++;
    }

    // ---- transactions ----

    synchronized void begin() {
        if (writer == Thread.currentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        while (writer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        writer = Thread.currentThread();
        savedObjects = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<Object>> e : objects.entrySet()) {
            savedObjects.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (Object o : e.getValue()) savedValues.put(o, values(o));
        }
    }

    synchronized void opened() {
        handles.merge(Thread.currentThread(), 1, Integer::sum);
    }

    synchronized void closed() {
        Thread thread = Thread.currentThread();
        int open = handles.getOrDefault(thread, 1) - 1;
        if (open > 0) {
            handles.put(thread, open);
            return;
        }
        handles.remove(thread);
        if (writer == thread) cancel();
    }

    boolean inTransaction() {
        return writer == Thread.currentThread();
    }

    void commit() {
        List<Registration> toNotify;
        synchronized (this) {
            end();
            toNotify = new ArrayList<>(listeners);
        }
        for (Registration r : toNotify) r.handler.post(() -> deliver(r));
    }

    /** Puts back the objects and field values saved when the transaction began. */
    synchronized void cancel() {
        Map<Class<?>, List<Object>> restored = savedObjects;
        Map<Object, Object[]> values = savedValues;
        end();
        objects = restored;
        live.clear();
        for (Map.Entry<Object, Object[]> e : values.entrySet()) {
            setValues(e.getKey(), e.getValue());
            live.add(e.getKey());
        }
    }

    private void end() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        writer = null;
        savedObjects = null;
        savedValues = null;
        version++;
        notifyAll();
    }

    // ---- change listeners ----

    private static final class Registration {
        final Realm realm;
        final Object target;
        final RealmChangeListener<Object> listener;
        final Handler handler;
        Object[] last;

        Registration(Realm realm, Object target, RealmChangeListener<Object> listener, Handler handler) {
            this.realm = realm;
            this.target = target;
            this.listener = listener;
            this.handler = handler;
        }
    }

    /** target is a RealmResults (realm is its instance) or a stored object (realm is null). */
    @SuppressWarnings("unchecked")
    void addListener(Realm realm, Object target, RealmChangeListener<?> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("You can't register a listener from a non-Looper thread.");
        Registration r = new Registration(realm, target, (RealmChangeListener<Object>) listener, new Handler(looper));
        r.last = fingerprint(target);
        synchronized (this) {
            listeners.add(r);
        }
    }

    synchronized void removeListeners(Object target) {
        listeners.removeIf(r -> r.target == target);
    }

    synchronized void removeListeners(Realm realm) {
        listeners.removeIf(r -> r.realm == realm);
    }

    synchronized void removeAllListeners() {
        listeners.clear();
    }

    private void deliver(Registration r) {
        synchronized (this) {
            if (!listeners.contains(r)) return;
        }
        Object[] now = fingerprint(r.target);
        if (same(now, r.last)) return;
        r.last = now;
        r.listener.onChange(r.target);
    }

    /** The watched objects with copies of their values: {object, values, object, values, ...}. */
    private Object[] fingerprint(Object target) {
        List<?> watched = target instanceof RealmResults
                ? new ArrayList<>((RealmResults<?>) target)
                : isLive(target) ? Collections.singletonList(target) : Collections.emptyList();
        Object[] print = new Object[watched.size() * 2];
        for (int i = 0; i < watched.size(); i++) {
            print[2 * i] = watched.get(i);
            print[2 * i + 1] = values(watched.get(i));
        }
        return print;
    }

    private static boolean same(Object[] a, Object[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i += 2) {
            if (a[i] != b[i] || !Arrays.equals((Object[]) a[i + 1], (Object[]) b[i + 1])) return false;
        }
        return true;
    }
}
