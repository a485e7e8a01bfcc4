/*
 * Adds the house number to the street that Street reads from the same JSON object.
 */
package com.dallador.zlepseme_cesko.manager.user.UserStreet;

import com.dallador.zlepseme_cesko.manager.city.Street;
import com.dallador.zlepseme_cesko.util.UtilJson;

import org.json.JSONObject;

/**
 * A street the user follows in one city: {"id", "name", "houseNumber"}. Only the resident (first)
 * street carries a house number.
 */
public class MRUserStreet extends Street {
    private String mHouseNumber = null;

    public MRUserStreet(JSONObject json) {
        super(json);
        // An absent key leaves null, as it does for every street but the resident one.
        mHouseNumber = UtilJson.getString(json, "houseNumber", null);
    }

    public String getHouseNumber() {
        return mHouseNumber;
    }
}
