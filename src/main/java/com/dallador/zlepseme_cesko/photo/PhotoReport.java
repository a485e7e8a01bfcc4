/*
 * A new issue report built around one chosen Service, with the reporter's name, email and phone, a
 * location and attached images. The constructor loads the saved contact details from shared
 * preferences, then lets the logged-in user's data override them. preferenceSave stores only those
 * contact fields. getReportJson assembles the payload from the contact fields, location, service
 * code and attributes, and image ids. hasRequiredValuesSelected combines the per-field checks.
 * setService moves the attributes' back-reference from the old service to this report.
 */
package com.dallador.zlepseme_cesko.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Patterns;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.BaseCreateIssue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherPhoneNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// A single photo report
//================================================================================
public class PhotoReport extends BaseCreateIssue {

    /**
     * Report kinds. They decide the step count and the group code of the matching service.
     */
    public enum PhotoReportType {
        zmapujto,
        animal,
        police,
        losts,
        like;

        /**
         * Maps each kind to a service group code. zmapujto, like any unlisted case, gives an empty
         * string.
         */
        public String groupCode() {
            String retValue = "";
            switch (this) {
                case animal:
                    retValue = "zvireciDetektiv";
                    break;
                case police:
                    retValue = "policiePatra";
                    break;
                case losts:
                    retValue = "ztratyNalezy";
                    break;
                case like:
                    retValue = "pochvalTo";
                    break;
                case zmapujto:
                default:
                    retValue = "";
                    break;
            }
            return retValue;
        }

        /**
         * Reads the API type name, which differs from the constant names: "lostAndFound" maps to
         * losts and "praise" to like. Unknown or null input gives null.
         */
        public static PhotoReportType reportForType(String typeString) {
            if ("zmapujto".equals(typeString)) {
                return PhotoReportType.zmapujto;
            } else if ("animal".equals(typeString)) {
                return PhotoReportType.animal;
            } else if ("lostAndFound".equals(typeString)) {
                return PhotoReportType.losts;
            } else if ("police".equals(typeString)) {
                return PhotoReportType.police;
            } else if ("praise".equals(typeString)) {
                return PhotoReportType.like;
            }
            return null;
        }

        /**
         * zmapujto has 4 steps and every other kind has 3. stepsString shows this as the
         * denominator.
         */
        public int steps() {
            return this == zmapujto ? 4 : 3;
        }
    }

    // Constants
    protected static final String PREFERENCE_KEY = ApplicationMobileRadio.APP_PACKAGE + ".photoReport";

    public static final String DEFAULT_PHOTO_REPORT_DIRECTORY = "photo_report";


    // Attributes
    public PhotoReportType type = PhotoReportType.zmapujto;

    // Reporter contact details
    public CharSequence name = "";
    public CharSequence email = "";
    /**
     * Starts from the app-wide default. setJson keeps the current phone when the key is missing.
     */
    public CharSequence phone = ApplicationMobileRadio.mPhoneDefaultValue;

    private Service mService = null;

    //============================================================
    public PhotoReport(Context context) {
        // Loading runs after the base constructor, so inherited state such as the file list setup
        // exists first. preferenceLoad is final, so a subclass cannot change it while the object
        // is still being built.
        super(context, DEFAULT_PHOTO_REPORT_DIRECTORY);
        preferenceLoad(context);
    }
    //============================================================

    @Override
    public ArrayList<? extends BaseIssueFile> getListFile(){
        // Creates the file list on first access when it is absent, then delegates to the base
        // getter.
        if (_files == null){
            _files = new ArrayList<>();
        }
        return super.getListFile();
    }

    @Override
    public BaseIssueFile appendFileType(Context context, Bitmap bmp, File file, BaseIssueFile.Callback<Bitmap> listener) {
        // Every appended file is a PhotoReportImage. getImageIdJsonArray collects ids only from
        // that type.
        return new PhotoReportImage(context, bmp, file, listener);
    }

    //--------------------------------------------------
    public JSONObject getJson() {
        // Holds only the contact fields. The same object is saved to preferences and is the base
        // of the report payload.
        JSONObject json = new JSONObject();
        UtilJson.put(json, "name",      this.name);
        UtilJson.put(json, "email",     this.email);
        UtilJson.put(json, "phone",     this.phone);
        return json;
    }

    public void setJson(JSONObject json) {
        if (json == null)
            return;
        // name and email fall back to "" when missing, while phone keeps its current value. A null
        // json changes nothing.
        this.name       = UtilJson.getString(json, "name",  "");
        this.email      = UtilJson.getString(json, "email", "");
        this.phone      = UtilJson.getString(json, "phone", this.phone.toString());
    }

    public JSONObject getReportJson(){
        return getReportJson(true, true);
    }

    /**
     * With withProfile false the payload starts empty, with no contact fields. Location, service
     * and photo keys are added only when present or asked for. Example: withProfile true,
     * withPhoto false, no location and no service gives just name, email and phone.
     */
    public JSONObject getReportJson(boolean withPhoto, boolean withProfile) {

        JSONObject json = new JSONObject();
        if (withProfile){
            json = getJson();
        }

        if (this.mLocation != null) {
            UtilJson.put(json, "lat",      this.mLocation.getLatitude());
            UtilJson.put(json, "long",     this.mLocation.getLongitude());
            UtilJson.put(json, "accuracy", this.mLocation.getAccuracy());
        }

        if (this.mService != null) {
            UtilJson.put(json, "service_code",   this.mService.code);
            UtilJson.put(json, "attributes", this.mService.getApiReportJson());
        }

        if (withPhoto) {
            UtilJson.put(json, "photos", getImageIdJsonArray());
        }
        return json;
    }

    //--------------------------------------------------

    //--------------------------------------------------
    protected final void preferenceLoad(Context context) {
        // A missing or unparsable stored value ends in the catch, which only logs and leaves the
        // field defaults in place.
        SharedPreferences preferences = ApplicationMobileRadio.getSharedPreferences(context);
        if (preferences != null) {
            try {
                this.setJson(new JSONObject(preferences.getString(PREFERENCE_KEY, null)));
            } catch (Exception ignored) {
                Log.d(this.getClass().getSimpleName(), "No photo report data saved");
            }
        }
        // User data wins over saved data. Email is taken whenever it is non-null, even if empty.
        // Phone needs a non-empty value. Name needs both first and last name non-empty: first "A"
        // with last "" leaves name unchanged.
        MRUser user = ManagerUser.getInstance().user;
        if (user != null){
            if (user.getEmail() != null){
                this.email = user.getEmail();
            }
            if (user.getPhoneNumber() != null && user.getPhoneNumber().length() > 0){
                this.phone = user.getPhoneNumber();
            }
            if (user.getFirstName() != null && user.getFirstName().length() > 0 && user.getLastName() != null && user.getLastName().length() > 0){
                this.name = user.getFirstName() + " " + user.getLastName();
            }
        }
    }

    /**
     * apply queues the write in the background instead of blocking.
     */
    protected final void preferenceSave(SharedPreferences preferences) {
        if (preferences != null)
            preferences.edit().putString(PREFERENCE_KEY, this.getJson().toString()).apply();
    }

    /**
     * A null Context saves nothing.
     */
    public void preferenceSave(Context context) {
        if (context != null) {
            this.preferenceSave(ApplicationMobileRadio.getSharedPreferences(context));
        }
    }
    //--------------------------------------------------

    //--------------------------------------------------
    public JSONArray getImageIdJsonArray() {
        // Skips files that are not PhotoReportImage and images whose id is null, so the array
        // holds only set ids, in list order.
        JSONArray jsonArray = new JSONArray();
        for (BaseIssueFile img : this.getListFile()) {
            if (img instanceof PhotoReportImage) {
                PhotoReportImage image = (PhotoReportImage) img;
                if (image.id != null)
                    jsonArray.put(image.id);
            }
        }
        return jsonArray;
    }


    //--------------------------------------------------

    //--------------------------------------------------
    public boolean hasName() {
        // One character of any kind, whitespace included, passes.
        return this.name.length() >= 1;
    }

    public boolean hasEmail() {
        // Needs a full match of the platform email pattern, not just a substring.
        return Patterns.EMAIL_ADDRESS.matcher(this.email).matches();
    }

    public boolean hasPhone() {
        return TextWatcherPhoneNumber.validatePhoneNumber(this.phone.toString());
    }

    /**
     * Only the first required attribute coded "comment" decides, true when its input is non-empty.
     * No service, or no such attribute, gives true.
     */
    public boolean hasComment() {
        if (mService != null) {
            for (Attribute attribute : mService.getAttributeArray()) {
                if (attribute.required && attribute.code.equals("comment")) {
                    if (attribute.inputComment.length() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    public boolean hasRequiredValuesSelected() {
        // mService is tested first, so the service's own check never runs on null. Contact checks
        // follow, then the comment.
        return this.mService != null && this.mService.hasRequiredValuesSelected() && this.hasName() && this.hasEmail() && this.hasPhone() && this.hasComment();
    }
    //--------------------------------------------------

    //--------------------------------------------------
    public void setService(Service value) {
        // Detach the attributes of the previous service
        if (this.mService != null) {
            // Clears the back-reference on the previous service's attributes, so they no longer
            // point at this report once it switches.
            List<Attribute> attributeArray = this.mService.getAttributeArray();
            if (attributeArray != null) {
                for (Attribute attribute : attributeArray) {
                    if (attribute != null)
                        attribute.setPhotoReport(null);
                }
            }
        }

        this.mService = value;

        // A null value only detaches the old service and leaves no service set.
        if (value == null)
            return;

        List<Attribute> attributeArray = this.mService.getAttributeArray();

        if (attributeArray == null)
            return;

        for (Attribute attribute : attributeArray) {
            if (attribute != null)
                attribute.setPhotoReport(this);
        }

    }

    public Service getService() {
        return mService;
    }

    public String stepsString(int step){
        // Example: step 2 gives "2/4" for zmapujto and "2/3" for animal.
        return  step + "/" + this.type.steps();
    }

    //--------------------------------------------------
}
