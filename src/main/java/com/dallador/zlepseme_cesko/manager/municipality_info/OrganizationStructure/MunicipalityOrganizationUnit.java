/*
 * Represents one node of an organization tree built from JSON, or a hand-made custom entry holding
 * only a title and free content. The JSON constructor reads the scalar fields and then builds
 * child units from childs and items, and roles from roles. Because child units go through the same
 * constructor, a whole nested tree is parsed from the root object alone. isPerson and getFullNane
 * let callers tell people apart and format their names, and most string getters map empty strings
 * to null.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MunicipalityOrganizationUnit {

    private String id;
    private String title;
    private String shortcut;
    private String parentId;
    private String firstName;
    private String lastName;
    private String telephoneNumber;
    private String mobile;
    private String email;
    private String personalTitle;
    private String buildingName;
    private String photo;
    private String roomNumber;
    private String displayName;
    private String userName;
    private String degreeAfter;
    private String employeeId;
    private String floor;
    private boolean isManager;

    /**
     * Each list stays null when no array is obtained for its key, and is empty only for an empty
     * array, so callers must check for null.
     */
    private List<MunicipalityOrganizationUnit> childs;
    private List<MunicipalityOrganizationUnit> items;
    private List<MnichovoHradisteRole> roles;

    /**
     * customItem and content are set only by the two-argument constructor; JSON-built units keep
     * customItem false and content null.
     */
    private boolean customItem = false;
    private String content;

    public MunicipalityOrganizationUnit(String title, String content) {
        customItem = true;
        this.title = title;
        this.content = content;
    }

    public MunicipalityOrganizationUnit(JSONObject object) {
        id = UtilJson.getString(object, "id", id);
        title = UtilJson.getString(object, "title", title);
        shortcut = UtilJson.getString(object, "shortcut", shortcut);
        parentId = UtilJson.getString(object, "parentId", parentId);
        firstName = UtilJson.getString(object, "firstName", firstName);
        lastName = UtilJson.getString(object, "lastName", lastName);
        telephoneNumber = UtilJson.getString(object, "telephoneNumber", telephoneNumber);
        mobile = UtilJson.getString(object, "mobile", mobile);
        email = UtilJson.getString(object, "email", email);
        personalTitle = UtilJson.getString(object, "personalTitle", personalTitle);
        buildingName = UtilJson.getString(object, "buildingName", buildingName);
        photo = UtilJson.getString(object, "photo", photo);
        roomNumber = UtilJson.getString(object, "roomNumber", roomNumber);
        displayName = UtilJson.getString(object, "displayName", displayName);
        userName = UtilJson.getString(object, "userName", userName);
        employeeId = UtilJson.getString(object, "employeeId", employeeId);
        degreeAfter = UtilJson.getString(object, "degreeAfter", degreeAfter);
        floor = UtilJson.getString(object, "floor", floor);
        isManager = UtilJson.getBoolean(object, "isManager", isManager);

        // An element that cannot be read as an object is logged and skipped, so the list can be
        // shorter than the JSON array.
        JSONArray childsJArray = UtilJson.getJSONArray(object, "childs");
        if (childsJArray != null) {
            childs = new ArrayList<>();
            for (int i = 0; i < childsJArray.length(); i++) {
                try {
                    childs.add(new MunicipalityOrganizationUnit(childsJArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONArray itemsJArray = UtilJson.getJSONArray(object, "items");
        if (itemsJArray != null) {
            items = new ArrayList<>();
            for (int i = 0; i < itemsJArray.length(); i++) {
                try {
                    items.add(new MunicipalityOrganizationUnit(itemsJArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Roles follow the same skip-on-error rule and are parsed by the role class, not
        // recursively.
        JSONArray rolesJArray = UtilJson.getJSONArray(object, "roles");
        if (rolesJArray != null) {
            roles = new ArrayList<>();
            for (int i = 0; i < rolesJArray.length(); i++) {
                try {
                    roles.add(new MnichovoHradisteRole(rolesJArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    //region BOOLEANS

    public boolean isCustom() {
        return customItem;
    }

    public boolean isPerson() {
        // Fields are compared with null only, so an empty string from JSON still marks the unit as
        // a person.
        return firstName != null || lastName != null || displayName != null || employeeId != null;
    }

    //endregion

    //region GETTERS

    public String getFullNane(String nameSeparator) {

        // Both first and last name are required; otherwise displayName is returned, and it may
        // itself be null.
        if (firstName == null || lastName == null) {
            return displayName;
        }

        String name = "";

        // personal title -> title
        if (getPersonalTitle() != null) {
            name += getPersonalTitle() + " ";
        }

        // Example: with personal title Ing., first X, separator " ", last Y and degree Ph.D., the
        // result is Ing. X Y Ph.D.
        name += firstName + nameSeparator + lastName;
        // degree after title
        if (getDegreeAfter() != null) {
            name += " " + getDegreeAfter();
        }

        return name;
    }

    public String getPhoto() {
        // Returns null for an empty string, like the other normalising getters.
        return photo == null || photo.isEmpty() ? null : photo;
    }

    public String getTelephoneNumber() {
        return telephoneNumber == null || telephoneNumber.isEmpty() ? null : telephoneNumber;
    }

    public String getMobile() {
        return mobile == null || mobile.isEmpty() ? null : mobile;
    }

    public String getEmail() {
        return email == null || email.isEmpty() ? null : email;
    }

    public String getPersonalTitle() {
        return personalTitle == null || personalTitle.isEmpty() ? null : personalTitle;
    }

    public String getDegreeAfter() {
        return degreeAfter == null || degreeAfter.isEmpty() ? null : degreeAfter;
    }

    public String getBuildingName() {
        return buildingName == null || buildingName.isEmpty() ? null : buildingName;
    }

    public String getFloor() {
        return floor == null || floor.isEmpty() ? null : floor;
    }

    public String getRoomNumber() {
        return roomNumber == null || roomNumber.isEmpty() ? null : roomNumber;
    }

    public List<MunicipalityOrganizationUnit> getChilds() {
        // May be null; see the list fields.
        return childs;
    }

    public String getContent() {
        return content;
    }

    public List<MunicipalityOrganizationUnit> getItems() {
        return items;
    }

    public List<MnichovoHradisteRole> getRoles() {
        return roles;
    }

    public String getTitle() {
        // Returned raw, unlike the normalising getters, so it may be empty or null.
        return title;
    }

    //endregion

}
