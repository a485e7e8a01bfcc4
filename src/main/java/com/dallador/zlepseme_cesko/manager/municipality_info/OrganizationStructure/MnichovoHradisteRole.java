/*
 * Holds a role read from a JSON object: id, name and description are set once in the constructor.
 * Each getter turns an empty string into null, so callers need only one check.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure;

import com.dallador.zlepseme_cesko.util.UtilJson;

import org.json.JSONObject;

public class MnichovoHradisteRole {

    private String id;
    private String name;
    private String description;

    public MnichovoHradisteRole(JSONObject object) {
        // Each lookup passes the field's current value, still null here, as its last argument.
        id = UtilJson.getString(object, "id", id);
        name = UtilJson.getString(object, "name", name);
        description = UtilJson.getString(object, "description", description);
    }

    //region GETTERS

    public String getId() {
        return id == null || id.isEmpty() ? null : id;
    }

    public String getName() {
        return name == null || name.isEmpty() ? null : name;
    }

    public String getDescription() {
        return description == null || description.isEmpty() ? null : description;
    }

    //endregion
}
