// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Realm per file, kept in memory for the life of the process and shared by all threads. Its
 * data is read and written under the monitor of its ImplicitTransaction; a write transaction also
 * holds a lock that other writers wait on, but readers do not: until it ends, other threads read
 * the data as it was at its start. The main thread sees another thread's commit only when the
 * change notification that it posts there runs.
 */
public final class Realm {

    /**
     * Holds one Realm per file path for the whole process, shared by every thread. The real
     * library gives each thread its own instance and throws when an instance is used on another
     * thread.
     */
    private static final Map<String, Realm> INSTANCES = new HashMap<String, Realm>();
    private static long nextId = 1;

    final ImplicitTransaction group = new ImplicitTransaction();
    private final String path;
    private final long id;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, Class<?>> proxyClasses = new HashMap<Class<?>, Class<?>>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private Realm(String path, long id) {
        this.path = path;
        this.id = id;
    }

    public static Realm getInstance(Context context) {
        String path = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
        synchronized (INSTANCES) {
            Realm realm = INSTANCES.get(path);
            if (realm == null) {
                realm = new Realm(path, nextId++);
                INSTANCES.put(path, realm);
            }
            return realm;
        }
    }

    public String getPath() {
        return path;
    }

    public long getId() {
        return id;
    }

    /**
     * Nothing closes a Realm here, so it is always valid.
     */
    public void checkIfValid() {
    }

    /**
     * Waits while another thread is in a transaction. Nested transactions are not supported.
     */
    public void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed");
        }
        writeLock.lock();
        group.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        group.endWrite(Looper.getMainLooper().getThread());
        writeLock.unlock();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                group.showLatest();
            }
        });
        for (final Listener entry : listeners) {
            entry.handler.post(new Runnable() {
                @Override
                public void run() {
                    entry.listener.onChange();
                }
            });
        }
    }

    /**
     * Puts all rows and link lists back as they were at beginTransaction.
     */
    public void cancelTransaction() {
        checkInTransaction();
        group.restore();
        group.endWrite();
        writeLock.unlock();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        Table table = getTable(clazz);
        return newProxy(clazz, table.getRow(table.addEmptyRow()));
    }

    public <E extends RealmObject> E createObjectFromJson(Class<E> clazz, JSONObject json) {
        try {
            return new RealmJsonImpl().createOrUpdateUsingJsonObject(clazz, this, json, false);
        } catch (JSONException e) {
            RealmException exception = new RealmException("Could not map Json: " + e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }

    /**
     * The listener runs after every commit on this Realm, on the looper of the calling thread, or
     * on the main looper when the calling thread has none.
     */
    public void addChangeListener(RealmChangeListener listener) {
        // A thread without a looper falls back to the main looper in this stub. The real library
        // throws IllegalStateException when a listener is added from a thread without a looper.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        listeners.add(new Listener(listener, new Handler(looper)));
    }

    /**
     * The model's table, after its proxy has set it up.
     */
    Table getTable(Class<? extends RealmObject> clazz) {
        proxyClass(clazz);
        return group.getTable("class_" + clazz.getSimpleName());
    }

    <E extends RealmObject> E newProxy(Class<E> clazz, Row row) {
        try {
            E object = clazz.cast(proxyClass(clazz).getDeclaredConstructor().newInstance());
            object.realm = this;
            object.row = row;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create a proxy for " + clazz + ": " + e);
        }
    }

    /**
     * Finds the generated proxy class, and the first time in this Realm runs its initTable and
     * validateTable.
     */
    private Class<?> proxyClass(Class<?> clazz) {
        synchronized (group) {
            Class<?> proxy = proxyClasses.get(clazz);
            if (proxy != null) {
                return proxy;
            }
            try {
                proxy = Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy");
                proxy.getMethod("initTable", ImplicitTransaction.class).invoke(null, group);
                proxy.getMethod("validateTable", ImplicitTransaction.class).invoke(null, group);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new RealmException("Could not set up the table for " + clazz + ": " + e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not find the generated proxy class for " + clazz);
            }
            proxyClasses.put(clazz, proxy);
            return proxy;
        }
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a write transaction on this thread");
        }
    }

    private static class Listener {
        final RealmChangeListener listener;
        final Handler handler;

        Listener(RealmChangeListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }
}
