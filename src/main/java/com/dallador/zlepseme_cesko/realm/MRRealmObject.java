package com.dallador.zlepseme_cesko.realm;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MRRealmObject {

    /**
     * Initialize our Realm Objects
     */
    public static void initRealm(Context context){
        Realm.init(context);
    }

    /**
     * Get a Realm instance with the app's configuration
     * @return Realm
     */
    public static Realm getDefaultRealm() {
        // Every call opens a Realm instance that the caller must close. Raising schemaVersion
        // discards the stored data instead of migrating it. initRealm must run first.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().name("MRRealmObjects").schemaVersion(2)
                .deleteRealmIfMigrationNeeded().allowWritesOnUiThread(true).build();
        return Realm.getInstance(realmConfiguration);
    }
}
