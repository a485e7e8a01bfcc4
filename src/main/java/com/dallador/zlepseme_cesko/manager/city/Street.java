/*
 * Holds a street's id and name and converts them to and from a JSONObject through UtilJson, so
 * that toString and fromString pass the same JSON text back and forth. Null input to set or
 * setJson resets the fields to id 0 and a null name, while the no-arg constructor leaves the id at
 * -1.
 */
package com.dallador.zlepseme_cesko.manager.city;

import android.util.Log;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.io.Serializable;

import org.json.JSONObject;

public class Street implements Serializable {
    /**
     * -1 holds only until set or setJson runs, because their null branches store 0 instead.
     */
    private int mId = -1;
    private String mName = null;

    public Street() {
    }

    public Street(JSONObject json) {
        setJson(json);
    }

    public Street(Street obj) {
        set(obj);
    }

    public void set(Street street) {
        if (street != null) {
            mId = street.getId();
            mName = street.getName();
        } else {
            mId = 0;
            mName = null;
        }
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        UtilJson.put(json, "id", mId);
        UtilJson.put(json, "name", mName);

        return json;
    }

    public void setJson(JSONObject json) {
        if (json != null) {
            mId = UtilJson.getInt(json, "id", 0);
            mName = UtilJson.getString(json, "name", null);
        } else {
            mId = 0;
            mName = null;
        }
    }

    /**
     * compare to <b>other</b> only by ID
     *
     * @param other other obj
     * @return true if ID equals
     */
    public boolean equalsId(Street other) {
        if (other == null) {
            return false;
        }
        // Names are ignored, so two streets with equal ids but different names still match.
        return this.getId() == other.getId();
    }

    /**
     * Returns false and logs a warning when strJson is null or is not valid JSON. The fields stay
     * unchanged in that case, because setJson runs only after parsing succeeds.
     */
    public boolean fromString(String strJson) {
        try {
            JSONObject json = new JSONObject(strJson);
            setJson(json);

            return true;
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Failed to read data from string: " + e);
            return false;
        }
    }

    @Override
    public String toString() {
        return this.getJson().toString();
    }

    // GETTERS & SETTERS ===========================================================================

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setName(String name) {
        this.mName = name;
    }
}
