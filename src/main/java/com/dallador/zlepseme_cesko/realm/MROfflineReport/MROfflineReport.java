/*
 * Realm-persisted offline report: one string payload plus a list of attached image records, which
 * Realm stores together with it.
 */
package com.dallador.zlepseme_cesko.realm.MROfflineReport;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MROfflineReport extends RealmObject {

    private String offlineString;
    public RealmList<MROfflineReportImage> images;

    public String getOfflineString() {
        return offlineString;
    }

    public void setOfflineString(String offlineString) {
        this.offlineString = offlineString;
    }
}
