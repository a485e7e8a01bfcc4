// Stand-in for Realm (io.realm), written for this project, with only the members the app
// calls. Realm runs only on a device; this keeps the objects in memory for the process.
package io.realm;

/** Base of the stored model classes. */
public abstract class RealmObject {
    /** The store the object was created in; null for an object made with new. */
    transient RealmStore realmStore;

    /** Removes the object from its Realm; must run inside a write transaction. */
    public void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("The object is not managed by a Realm.");
        }
        realmStore.checkInTransaction();
        realmStore.remove(this);
    }
}
