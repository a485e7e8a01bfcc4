/*
 * Represents one selectable report service in a list: it parses its description, icon and
 * attribute list from JSON, renders an info text and a radio icon, and registers itself with
 * ManagerPhotoReport when tapped. Its Attribute children hold the user's choices. These are
 * gathered back either as a JSON array of attribute definitions or as one flat object of selected
 * values for the API, and hasRequiredValuesSelected reports whether every attribute has its
 * required values. Outside the ZC app, titles and descriptions come from string resources keyed by
 * the service code.
 */
package com.dallador.zlepseme_cesko.photo;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service extends Category<ViewGroup> {

    public String icon;
    /**
     * Raw server description; getInfo may replace it with a string resource.
     */
    private String info;

    private List<Attribute> mAttributeArray;

    /**
     * Child views cached by onCreateView and dropped in getView when the base has no view, so
     * views from a recycled row are not written to later.
     */
    private TextView mInfoView = null;
    private ImageView mRadioButtonView = null;

    public int categorySubStep = 1;

    public Service() {
        super();
    }

    public Service(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public ViewGroup createView(int position, View view, ViewGroup parent) {
        // Reuses the recycled view only when it is this layout's root (id service); any other row
        // gets a freshly inflated layout.
        if (view != null && view.getId() == R.id.service)
            return (ViewGroup)view;

        return (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_report_service, parent, false);
    }

    @Override
    protected void onCreateView(int position, ViewGroup view, ViewGroup parent) {
        super.onCreateView(position, view, parent);

        if (view != null) {
            mInfoView = (TextView)view.findViewById(R.id.info);
            mRadioButtonView = (ImageView)view.findViewById(R.id.radioButton);
        }
    }

    @Override
    protected void onUpdateView(int position, ViewGroup view, ViewGroup parent) {
        super.onUpdateView(position, view, parent);

        if (mInfoView != null)
            mInfoView.setText(getInfo());
    }

    @Override
    public ViewGroup getView() {
        ViewGroup view = super.getView();
        if (view == null) {
            mInfoView = null;
            mRadioButtonView = null;
        }
        return view;
    }

    @Override
    public void setJson(JSONObject json) throws JSONException {
        super.setJson(json);

        // The description field is required: getString throws when it is absent, failing the whole
        // parse. By contrast, icon defaults to null and a missing attributes array clears the
        // list.
        info = json.getString("description");
        icon = UtilJson.getString(json, "icon", null);
        setAttributeArray(UtilJson.getJSONArray(json, "attributes"));
    }

    @Override
    protected void updateSelected(View view, boolean selected) {
        super.updateSelected(view, selected);

        if (view != null) {
            Log.d(getClass().getSimpleName(), "Selected = " + selected + ", name = \"" + name + "\" (" + mRadioButtonView.hashCode() + ")");
            if (mRadioButtonView != null)
                mRadioButtonView.setImageDrawable(UtilRes.setTint(ApplicationMobileRadio.appContext.getResources().getDrawable(selected ? R.mipmap.icon_check_single_active : R.mipmap.icon_check), AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
        }
    }

    @Override
    public void onItemClick(View view, int position, AdapterList adapter) {
        // Registered with the manager before the base click handling runs.
        ManagerPhotoReport.getInstance().setService(this);
        super.onItemClick(view, position, adapter);
    }

    /**
     * Returns null when no attribute list exists, otherwise serializes each non-null attribute; an
     * empty list yields an empty array.
     */
    public JSONArray getAttributeJsonArray() {
        if (mAttributeArray == null)
            return null;

        JSONArray array = new JSONArray();
        for (Attribute attribute : mAttributeArray) {
            if (attribute != null)
                array.put(attribute.toJson());
        }
        return array;
    }

    /**
     * Merges every non-null attribute's selected values into one shared object; null when there is
     * no attribute list.
     */
    public JSONObject getApiReportJson() {
        if (mAttributeArray == null)
            return null;

        JSONObject json = new JSONObject();

        for (Attribute attribute : mAttributeArray) {
            if (attribute != null)
                attribute.addJsonSelectedValues(json);
        }

        return json;
    }

    /**
     * A null array clears the list. Otherwise parsed entries are appended to any existing list,
     * and entries that fail to parse are logged and skipped, so an array of 3 with one bad item
     * adds 2.
     */
    public void setAttributeArray(JSONArray array) {
        if (array == null) {
            mAttributeArray = null;
            return;
        }

        if (mAttributeArray == null)
            mAttributeArray = new ArrayList<>();

        for (int i = 0; i < array.length(); ++i) {
            try {
                mAttributeArray.add(new Attribute(array.getJSONObject(i)));
            } catch (Throwable e) {
                Log.w(Service.this.getClass().getSimpleName(), "Failed to parse photo report subcategory [" + i + "]: " + e);
            }
        }
    }

    /**
     * False when the list is null, true for an empty list, and false as soon as any non-null
     * attribute lacks a required value.
     */
    public boolean hasRequiredValuesSelected() {
        if (mAttributeArray == null)
            return false;

        for (Attribute attribute : mAttributeArray) {
            if (attribute != null && !attribute.hasRequiredValuesSelected())
                return false;
        }
        return true;
    }

    @Override
    public String getTitle() {
        if(!ApplicationMobileRadio.isZcApp()){
            // Outside the ZC app, looks up a resource named report_group_service_ plus code, e.g.
            // code 5 gives report_group_service_5. A result equal to that name is treated as not
            // found and falls back to the base title.
            String openreportsGroup = "report_group_service_" + code;

            String openreports = ApplicationMobileRadio.getStringResourceByName(ApplicationMobileRadio.appContext,openreportsGroup);
            if(!openreportsGroup.equals(openreports)){
                return openreports;
            }
        }

        return super.getTitle();
    }

    public String getInfo(){
        if(!ApplicationMobileRadio.isZcApp()){
            // Same lookup with a _description suffix, falling back to the server description.
            String openreportsGroup = "report_group_service_" + code + "_description";
            String openreports = ApplicationMobileRadio.getStringResourceByName(ApplicationMobileRadio.appContext,openreportsGroup);
            if(!openreportsGroup.equals(openreports)){
                return openreports;
            }
        }
        return info;
    }

    public List<Attribute> getAttributeArray() {
        return mAttributeArray;
    }

}
