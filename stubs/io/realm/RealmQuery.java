// Stand-in for Realm (io.realm), written for this project, with only the members the app
// calls. Realm runs only on a device; this keeps the objects in memory for the process.
package io.realm;

import java.util.List;

/** A query over the stored objects of one class. */
public class RealmQuery<E extends RealmObject> {
    private final RealmStore store;
    private final Class<E> clazz;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public long count() {
        return store.objects(clazz).size();
    }

    /** The first stored object in creation order, or null when there is none. */
    public E findFirst() {
        List<E> objects = store.objects(clazz);
        return objects.isEmpty() ? null : objects.get(0);
    }
}
