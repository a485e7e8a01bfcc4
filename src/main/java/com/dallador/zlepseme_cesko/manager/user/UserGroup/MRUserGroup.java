/*
 * Models a user group parsed from the inner object of a data-wrapped response, with an optional
 * parent group nested under parentGroup and then data. The static helpers find groups in a list by
 * id alone. copy builds a new group by passing a fresh JSON object back through the parsing
 * constructor.
 */
package com.dallador.zlepseme_cesko.manager.user.UserGroup;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * "data": {
 * "id": 7,
 * "name": "Chov zvířat",
 * "isRequired": false,
 * "parentGroup": {
 * "data": {
 * "id": 3,
 * "name": "Zemědělství"
 * }
 * }
 * },
 * "timestamp": 1496903046,
 * "apiVersion": 1
 * }
 */
public class MRUserGroup {

    public static class MRUserGroupParent {
        /**
         * A missing id gives -1 and a missing name keeps null.
         */
        public MRUserGroupParent(JSONObject jsonObject) {
            id = -1;
            name = null;
            id = UtilJson.getInt(jsonObject, "id", -1);
            name = UtilJson.getString(jsonObject, "name", name);
        }

        public MRUserGroupParent(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int id;
        public String name;
    }

    public int id = -1;
    public String name = null;
    public boolean isRequired = false;
    public MRUserGroupParent parent = null;

    /**
     * Expects the object inside data, not the wrapper shown above. parent stays null if either the
     * parentGroup level or its data level is missing.
     */
    public MRUserGroup(JSONObject jsonObject) {
        this.id = UtilJson.getInt(jsonObject, "id", -1);
        this.name = UtilJson.getString(jsonObject, "name", this.name);
        this.isRequired = UtilJson.getBoolean(jsonObject, "isRequired", this.isRequired);

        JSONObject parentGroupObject = UtilJson.getJSONObject(jsonObject, "parentGroup");
        if (parentGroupObject == null) {
            return;
        }
        parentGroupObject = UtilJson.getJSONObject(parentGroupObject, "data");
        if (parentGroupObject == null) {
            return;
        }
        parent = new MRUserGroupParent(parentGroupObject);
    }

    /**
     * The copy carries id, name and isRequired but no parent, because parentGroup is not written.
     * It is null if building the JSON throws.
     */
    public MRUserGroup copy() {
        MRUserGroup cloneGroup = null;
        try {
            JSONObject json = new JSONObject();
            json.put("id", String.valueOf(id));
            json.put("name", name);
            json.put("isRequired", isRequired ? 1 : 0);
            cloneGroup = new MRUserGroup(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cloneGroup;
    }

    public static boolean containtsGroup(List<MRUserGroup> array, MRUserGroup group) {
        return indexOfGroup(array, group) != -1;
    }

    /**
     * Matches on id only and skips null entries. A null list or null group returns -1, so
     * containtsGroup is then false.
     */
    public static int indexOfGroup(List<MRUserGroup> array, MRUserGroup group) {
        if (array == null || group == null) return -1;
        int i = 0;
        while (i < array.size()) {
            if (array.get(i) != null) {
                if (group.id == array.get(i).id) return i;
            }
            i++;
        }
        return -1;
    }
}
