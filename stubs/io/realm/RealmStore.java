// Stand-in for Realm (io.realm), written for this project, with only the members the app
// calls. Realm runs only on a device; this keeps the objects in memory for the process.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** One named store: the objects of each class in creation order, and the write lock. */
final class RealmStore {
    private static final Map<String, RealmStore> stores = new HashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final long schemaVersion;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    private RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    static synchronized RealmStore open(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.name);
        if (store != null && store.schemaVersion != configuration.schemaVersion) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Realm '" + configuration.name + "' has schema version "
                        + store.schemaVersion + ", not " + configuration.schemaVersion + ": a migration is needed.");
            }
            store = null;
        }
        if (store == null) {
            store = new RealmStore(configuration.schemaVersion);
            stores.put(configuration.name, store);
        }
        return store;
    }

    /** Throws unless the calling thread is inside a write transaction of this store. */
    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized void add(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(object.getClass(), table);
        }
        table.add(object);
    }

    synchronized boolean contains(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        return table != null && containsSame(table, object);
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    return;
                }
            }
        }
        throw new IllegalStateException("The object is not in the Realm: it was deleted or never stored.");
    }

    synchronized void removeAll(Class<?> clazz) {
        tables.remove(clazz);
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> objects(Class<E> clazz) {
        List<RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
    }

    /** A copy of which objects each table holds, to undo a cancelled transaction. */
    synchronized Map<Class<?>, List<RealmObject>> snapshot() {
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    synchronized void restore(Map<Class<?>, List<RealmObject>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
    }

    private static boolean containsSame(List<RealmObject> table, RealmObject object) {
        for (RealmObject stored : table) {
            if (stored == object) {
                return true;
            }
        }
        return false;
    }
}
