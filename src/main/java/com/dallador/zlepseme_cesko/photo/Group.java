/*
 * A group is an expandable list row that holds a list of Service entries parsed from JSON. setJson
 * reads the icon, type, code and services. The view hooks reuse or inflate the row layout, cache
 * its icon view, load the icon by resource name, and flip the arrow to match selection. A click
 * toggles the group. When it selects, its filtered services are inserted into a copy of the
 * adapter's item list. When it unselects, they are removed from that copy. In both cases the copy
 * is handed back through setItemArray.
 */
package com.dallador.zlepseme_cesko.photo;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//================================================================================
public class Group extends Category<ViewGroup> {

    // Fields
    public String code;
    /**
     * Suffix of a mipmap resource name: onUpdateView looks up "mipmap/icon_" followed by this
     * value.
     */
    public String icon;
    /**
     * Optional in JSON; a missing key keeps the current value. isProjectType tests it against
     * "project".
     */
    public String type;
    public boolean isExpanded = false;
    public int categorySubStep = 1;

    // Attributes
    private List<Service> mServiceArray;

    /**
     * Set in onCreateView and cleared when getView finds no view, so onUpdateView never writes
     * into a row that is no longer held.
     */
    private ImageView mIconView = null;

    //============================================================
    public Group() {
    }

    public Group(JSONObject json) throws JSONException {
        super(json);
    }
    //============================================================

    //--------------------------------------------------
    @Override
    public ViewGroup createView(int index, View convertView, ViewGroup parent) {
        ViewGroup view = null;
        // A recycled view is reused only if it is a group row, checked by its id. Other row types
        // get a fresh inflate. Inflating with attachToRoot false leaves attaching to the adapter.
        if (convertView != null && convertView.getId() == R.id.group) {
            view = (ViewGroup) convertView;
        } else {
            view = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_report_group, parent, false);
        }
        return view;
    }

    @Override
    protected void onCreateView(int index, ViewGroup view, ViewGroup parent) {
        super.onCreateView(index, view, parent);
        if (view != null) {
            mIconView = view.findViewById(R.id.icon);
        }
    }

    @Override
    protected void onUpdateView(int index, ViewGroup view, ViewGroup parent) {
        super.onUpdateView(index, view, parent);
        if (mIconView != null) {
            try {
                // For example, an icon of "park" looks up "mipmap/icon_park". Any Throwable from a
                // missing resource is only logged, so the row still renders without an icon.
                String name = "mipmap/icon_" + this.icon;
                int resId = UtilRes.getResourceId(view.getContext(), name);
                mIconView.setImageResource(resId);
                Log.d(this.getClass().getSimpleName(), "Setting group icon " + name + " = " + resId);
            } catch (Throwable ignored) {
                Log.w(this.getClass().getSimpleName(), "Failed to set group icon: " + ignored);
            }
        }
    }

    @Override
    protected void updateSelected(View view, boolean selected) {
        super.updateSelected(view, selected);
        if (view != null) {
            ImageView arrow = view.findViewById(R.id.arrow);
            // Shows the up arrow when selected and the down arrow otherwise, tinted with the
            // account's accessory color. Resources come from the application context, not from the
            // view.
            Drawable arrowDrawable = ApplicationMobileRadio.appContext.getResources().getDrawable(selected ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            arrow.setImageDrawable(UtilRes.setTint(arrowDrawable, AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
        }
    }

    @Override
    public ViewGroup getView() {
        ViewGroup viewGroup = super.getView();
        if (viewGroup == null) {
            mIconView = null;
        }
        return viewGroup;
    }
    //--------------------------------------------------

    //--------------------------------------------------
    @Override
    public void setJson(JSONObject json) throws JSONException {
        super.setJson(json);

        // icon and code are required: getString throws JSONException when either is missing, and
        // setJson passes it on. type is optional.
        icon = json.getString("icon");
        type = UtilJson.getString(json, "type", type);
        code = json.getString("code");

        // A null array clears the services. Otherwise the parsed entries are appended to any list
        // that already exists.
        setServiceArray(UtilJson.getJSONArray(json, "services"));
    }
    //--------------------------------------------------

    //--------------------------------------------------
    @Override
    public void onItemClick(View view, int position, AdapterList adapter) {
        // Not our item
        if (mServiceArray == null)
            return;

        // No place to add/remove items
        if (adapter == null)
            return;
        // Changes go to a new ArrayList, and the adapter only sees them when the whole list is
        // passed back through setItemArray.
        List<AdapterList.Item> itemArray = adapter.getItemArray();
        if (itemArray != null)
            itemArray = new ArrayList<AdapterList.Item>(itemArray);

        // Check selected status
        if (this.isSelected()) {
            // Unselect it
            setSelected(false);
            // Remove array
            if (itemArray != null) {
                // removeAll drops every element equal to one of the filtered services, wherever it
                // sits in the list.
                itemArray.removeAll(this.getServiceArray(true));
            }
        } else {
            // Select it
            super.onItemClick(view, position, adapter);
            // Add services to array
            addServiceArray(itemArray, position);
        }

        // Update adapter
        adapter.setItemArray(itemArray);
    }

    /**
     * Returns false for a null list, otherwise the result of addAll. A position outside 0..size-1
     * appends at the end. Example: with size 3, position 3 appends. Position 1 inserts at index 1,
     * and the former items from index 1 on move after the services.
     */
    public boolean addServiceArray(List<AdapterList.Item> itemArray, int position) {
        if (itemArray == null)
            return false;
        if (position < 0 || position >= itemArray.size())
            return itemArray.addAll(this.getServiceArray(true));
        else
            return itemArray.addAll(position, this.getServiceArray(true));
    }

    public List<Service> getServiceArray() {
        return getServiceArray(false);
    }

    /**
     * When filtered, groups with code "nature" lose the service coded "animal", and groups with
     * code "others" lose "pochvalTo". The loop keeps the last matching index, so one entry at most
     * is removed per call. The removal acts on the stored list itself, so later unfiltered calls
     * no longer see it.
     */
    public List<Service> getServiceArray(boolean filtered) {
        List<Service> services = mServiceArray;
        if (filtered) {
            if ("nature".equals(code)){
                int deleteIndex = -1;
                for (int i = 0; i < services.size(); i++) {
                    if ("animal".equals(services.get(i).code)) {
                        deleteIndex = i;
                    }
                }
                if (deleteIndex >= 0) {
                    services.remove(deleteIndex);
                }
            } else if ("others".equals(code)) {
                int deleteIndex = -1;
                for (int i = 0; i < services.size(); i++) {
                    if ("pochvalTo".equals(services.get(i).code)) {
                        deleteIndex = i;
                    }
                }
                if (deleteIndex >= 0) {
                    services.remove(deleteIndex);
                }
            }
        }
        return services;
    }

    /**
     * Entries that fail to parse are logged and skipped, and the rest keep their JSON order.
     */
    public void setServiceArray(JSONArray serviceArray) {
        if (serviceArray == null) {
            mServiceArray = null;
            return;
        }
        if (mServiceArray == null)
            mServiceArray = new ArrayList<Service>();
        for (int i = 0; i < serviceArray.length(); i++) {
            Service service = null;
            try {
                service = new Service(serviceArray.getJSONObject(i));
                mServiceArray.add(service);
            } catch (Throwable ignored) {
                Log.w(this.getClass().getSimpleName(), "Failed to parse photo report subcategory [" + i + "]: " + ignored);
            }
        }
    }

    public boolean isProjectType() {
        return "project".equals(this.type);
    }

    //--------------------------------------------------

}
