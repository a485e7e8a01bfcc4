// Stand-in for Realm (io.realm), written for this project, with only the members the app
// calls. Realm runs only on a device; this keeps the objects in memory for the process.
package io.realm;

import java.util.ArrayList;

/** A list field of a stored object. */
public class RealmList<E> extends ArrayList<E> {
    /** The store of the owning object; null for a list made with new. */
    transient RealmStore realmStore;

    /**
     * This constructor is package-private here, so the app cannot make a list with new, unlike
     * Realm, whose no-argument constructor is public.
     */
    RealmList() {
    }

    /** Deletes every stored object of the list from the Realm and empties the list. */
    public void deleteAllFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("The list is not managed by a Realm.");
        }
        realmStore.checkInTransaction();
        for (E element : new ArrayList<>(this)) {
            if (element instanceof RealmObject && realmStore.contains((RealmObject) element)) {
                realmStore.remove((RealmObject) element);
            }
        }
        clear();
    }
}
