// Stand-in for Realm (io.realm), written for this project, with only the members the app
// calls. Realm runs only on a device; this keeps the objects in memory for the process.
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

/**
 * A handle on one named store. Writes (createObject, delete, deleteFromRealm) are allowed only
 * between beginTransaction and commitTransaction, one writing thread per store at a time;
 * executeTransaction undoes the added and deleted objects when its body throws.
 */
public class Realm {
    private static Context applicationContext;

    private final RealmStore store;
    private final RealmConfiguration configuration;
    private Map<Class<?>, List<RealmObject>> transactionStart;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("A non-null Context must be provided");
        }
        Context application = context.getApplicationContext();
        applicationContext = application != null ? application : context;
    }

    /**
     * Each call makes a new handle, unlike Realm, which caches one per thread and configuration
     * and throws when it is used from another thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (Realm.class) {
            if (applicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before opening a Realm.");
            }
        }
        return new Realm(RealmStore.open(configuration), configuration);
    }

    public void beginTransaction() {
        if (!configuration.allowWritesOnUiThread && Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Write transactions on the UI thread are not allowed by this configuration.");
        }
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        transactionStart = store.snapshot();
    }

    public void commitTransaction() {
        store.checkInTransaction();
        transactionStart = null;
        store.writeLock.unlock();
    }

    /** Runs the body in a write transaction: committed when it returns, undone when it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (store.writeLock.isHeldByCurrentThread()) {
                if (transactionStart != null) {
                    // Only which objects each table holds rolls back; fields set during the
                    // transaction stay changed, unlike Realm, whose cancelled transaction reverts
                    // them too.
                    store.restore(transactionStart);
                }
                transactionStart = null;
                store.writeLock.unlock();
            }
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Makes a new stored object of the class, with empty lists in its RealmList fields. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        store.checkInTransaction();
        E object;
        try {
            // There is no primary-key check here, unlike Realm, which refuses createObject(Class)
            // for a class with a primary key.
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
            for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType() == RealmList.class && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        RealmList<?> list = (RealmList<?>) field.get(object);
                        if (list == null) {
                            list = new RealmList<>();
                            field.set(object, list);
                        }
                        list.realmStore = store;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an object of " + clazz.getName() + ": " + e, e);
        }
        object.realmStore = store;
        store.add(object);
        return object;
    }

    /** Deletes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        store.checkInTransaction();
        store.removeAll(clazz);
    }
}
