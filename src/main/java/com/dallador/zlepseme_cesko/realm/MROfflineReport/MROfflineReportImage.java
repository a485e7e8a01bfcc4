/*
 * Realm-persisted record for one image of an offline report, holding a string id and a string
 * image file value with plain getters and setters.
 */
package com.dallador.zlepseme_cesko.realm.MROfflineReport;

import io.realm.RealmObject;

public class MROfflineReportImage extends RealmObject {


    private String id;

    private String imageFile;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }
}
