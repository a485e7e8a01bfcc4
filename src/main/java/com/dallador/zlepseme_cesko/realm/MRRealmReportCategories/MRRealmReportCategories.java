/*
 * Realm-persisted holder for a single categories string, with a plain getter and setter.
 */
package com.dallador.zlepseme_cesko.realm.MRRealmReportCategories;

import io.realm.RealmObject;

public class MRRealmReportCategories extends RealmObject {
    private String categoriesString;

    public String getCategoriesString() {
        return categoriesString;
    }

    public void setCategoriesString(String categoriesString) {
        this.categoriesString = categoriesString;
    }
}
