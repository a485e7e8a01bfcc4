package com.dallador.zlepseme_cesko.detail.campaign;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerCampaignArray;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.callback.Callback;
import com.dallador.zlepseme_cesko.util.listener.OnCheckedPositionListener;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Adapter list item that shows campaign segments as radio tabs in a RadioGroup and forwards
 * loading events of the selected segment to the registered update listeners.
 */
@Deprecated
public class ItemCampaignController  extends AdapterList.ItemBase<RadioGroup> {

    /**
     * Attached only to the selected segment. Each event reads the selection again, so reports
     * describe whatever segment is selected when the event arrives.
     */
    protected class CampaignListener extends ManagerBase.Listener {

        @Override
        public void onStart(Call call) {
            reportCampaignStart(getSelectedSegment());
        }

        @Override
        public void onResponse(Call call, Response response) {
            reportCampaignUpdate(getSelectedSegment());
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            Log.w(getClass().getSimpleName(), "Failed to load capmpaigns: " + t);
            // A failure still reports an update, so listeners receive the segment's current posts
            // and are not left waiting after onStart.
            reportCampaignUpdate(getSelectedSegment());
        }
    }

    // Use this to communicate about stopping and ending capmpaign download
    public static abstract class UpdateListener<TYPE, DATA, R> implements Callback<TYPE, DATA, R> {

        /**
         * Default does nothing and returns null, so subclasses only have to implement onCall.
         */
        public R onStart(TYPE value) {
            return null;
        }
    }
    // Campaign segments shown as tabs
    private final List<ManagerCampaignArray> mSegmentArray = new ArrayList<>();
    // Icon types by id
    private Map<Integer, IconType> mTypeMap = null;
    // Current selected segment
    private int mSelected = 0;
    // Listen to campaign data loading
    private final CampaignListener mCampaignListener = new CampaignListener();
    // Report about campaigns via listeners
    private final List<UpdateListener<ManagerCampaignArray, List<TimelinePost>, Void>> mListenerArray = new ArrayList<>();

    private class SegmentSelectionListener extends OnCheckedPositionListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId, int position) {
            // Set new selection
            ItemCampaignController.this.setSelected(position);
            Log.d(getClass().getSimpleName(), "Checked position: " + position);
        }
    }

    @Override
    public RadioGroup createView(int position, View convertView, ViewGroup parent) {
        // Make a layout for campaigns
        RadioGroup feed = (RadioGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_item_capmpaings, parent, false);
        // We have clicked some segment (well, its index)
        feed.setOnCheckedChangeListener(new SegmentSelectionListener());

        feed.setOnCheckedChangeListener(new SegmentSelectionListener());
        return feed;
    }

    @Override
    protected void onUpdateView(int position, RadioGroup view, ViewGroup adapter) {
        super.onUpdateView(position, view, adapter);
        // Update frame content
        updateFrameContentArray(view);
    }

    /**
     * Rebuilds every tab. Children are added in mSegmentArray order, so a tab's position in the
     * group equals its segment index.
     */
    protected final void updateFrameContentArray(RadioGroup view) {
        if (view == null)
            return;

        // Remove all items
        view.removeAllViews();

        // Apply id
        int id = 0;

        for (ManagerCampaignArray item : mSegmentArray) {
            // Create view
            RadioButton tab = (RadioButton) LayoutInflater.
                    from(view.getContext()).inflate(R.layout.detail_item_capmpaings_tab, view, false);
            // A null segment still gets an empty tab so that tab positions stay aligned with
            // mSegmentArray.
            if (item != null) {
                // Show name
                tab.setText(item.getTitle());
            } else {
                // No title
                tab.setText("" );
            }
            // Add view
            view.addView(tab);

            // Check id
            tab.setChecked(id == mSelected);
            // Next id
            ++id;
        }
    }

    protected final void reportCampaignStart(ManagerCampaignArray segment) {
        // Report about start
        for (UpdateListener<ManagerCampaignArray, List<TimelinePost>, Void> i : mListenerArray) {
            if (i != null) {
                i.onStart(segment);
            }
        }
    }

    protected final void reportCampaignUpdate(ManagerCampaignArray segment) {
        // Listeners get null posts when no segment is selected, for example after clear() or when
        // the selection is out of range.
        List<TimelinePost> campaign = segment != null ? segment.getPostsArray() : null;
        for (UpdateListener<ManagerCampaignArray, List<TimelinePost>, Void> i : mListenerArray) {
            if (i != null) {
                i.onCall(segment, campaign);
            }
        }
    }

    protected void removeSegmentListener(ManagerCampaignArray segment) {
        if (segment != null) {
            segment.removeListener(mCampaignListener);
        }
    }

    protected void addSegmentListener(ManagerCampaignArray segment) {
        if (segment != null) {
            segment.addListener(mCampaignListener);
        }
    }

    /**
     * The listener must be detached before the list is replaced, because afterwards
     * getSelectedSegment() would return the new segment. mSelected is kept, so the new segment at
     * the old index becomes selected, or null if the new list is shorter.
     */
    public void setSegmentArray(Collection<ManagerCampaignArray> campaignArray) {
        // Stop listening to current item
        removeSegmentListener(getSelectedSegment());

        // Clear existing content first
        mSegmentArray.clear();

        // Add new stuff
        if (campaignArray != null) {
            // Add new content
            mSegmentArray.addAll(campaignArray);
        }

        // Get the newly selected segment
        ManagerCampaignArray selected = getSelectedSegment();
        // Listen to this segment
        addSegmentListener(selected);
        // Report current campaigns
        reportCampaignUpdate(selected);
        // Update frame content
        updateFrameContentArray(getView());

        if (selected != null && selected.hasApiTypes() && selected.size() <= 0) {
            selected.loadTimelinePosts();
        }
    }

    /**
     * Null segments are written as JSON null so indices match the tabs.
     */
    public JSONArray getSegmentArrayFromJson() {
        JSONArray array = new JSONArray();
        for (ManagerCampaignArray item : mSegmentArray) {
            // Add object or null
            array.put(item != null  ?
                    item.toJson() : JSONObject.NULL);
        }
        return array;
    }

    public void setSegmentArrayFromJson(ManagerUser user, JSONArray tabMapArray, Map<Integer, IconType> typeMap) {
        if (tabMapArray != null) {
            // Final array
            List<ManagerCampaignArray> array = new ArrayList<>();
            // Loop all tabs
            for (int i = 0; i < tabMapArray.length(); ++i) {
                // A tab that fails to parse becomes an empty segment instead of being dropped, so
                // tab positions keep matching the JSON array.
                ManagerCampaignArray tab;
                try {
                    // Fill with content
                    tab = new ManagerCampaignArray(user, tabMapArray.getJSONObject(i),
                            typeMap, 10);
                } catch (JSONException e) {
                    // Fall back to an empty tab
                    Log.w(getClass().getSimpleName(), "Failed to parse campaign types manager: " + e);
                    tab = new ManagerCampaignArray(user, 10);
                }
                // Add tab
                array.add(tab);
            }
            // Assign new data
            setSegmentArray(array);
        } else {
            // Null input only empties the list: listeners are not told and the tabs are not
            // redrawn.
            mSegmentArray.clear();
        }
    }

    public JSONObject getJson() {
        JSONObject campaign = new JSONObject();
        UtilJson.put(campaign, "appTabs", getSegmentArrayFromJson());
        UtilJson.put(campaign, "listTypeIcons", IconType.toJsonArray(mTypeMap));
        return campaign;
    }

    /**
     * Expects the tabs under data.timelineFilters. A missing level throws JSONException, which is
     * only printed, and the current segments stay as they are. The current icon type map is
     * reused.
     */
    public void setJson(ManagerUser user, JSONObject campaign) {
        try {
            // Unwrap the timeline filters from the data field
            JSONObject tabs = campaign.getJSONObject("data").getJSONObject("timelineFilters");
            // Load tabs if possible
            setSegmentArrayFromJson(ManagerUser.getInstance(), UtilJson.getJSONArray(tabs, "data"),
                    getIconTypeMap());
        } catch (JSONException e) {
            // Report issue
            e.printStackTrace();
        }
    }

    public void clear() {
        // Clear tabs and type map
        setSegmentArray(null);
        setIconTypeMap(null);
    }

    /**
     * Out-of-range positions, negative ones included, give null instead of throwing.
     */
    public ManagerCampaignArray getSegment(int position) {
        // Get item or null, if no item
        return position >= 0 && position < mSegmentArray.size() ?
                mSegmentArray.get(position) : null;
    }

    public ManagerCampaignArray getSelectedSegment() {
        return getSegment(getSelected());
    }

    /**
     * Order matters: the old segment is detached before mSelected changes, because
     * getSelectedSegment() reads mSelected. An out-of-range position is still stored and resolves
     * to a null segment.
     */
    public void setSelected(int position) {
        // Check if it is not the same
        if (position == getSelected()) {
            return;
        }

        // Stop listening to current segment
        removeSegmentListener(getSelectedSegment());

        ManagerCampaignArray selected = getSegment(position);
        // Listen to this segment
        addSegmentListener(selected);
        // Report update
        reportCampaignUpdate(selected);

        // Load posts if not loaded already
        if (selected != null && selected.hasApiTypes() && selected.size() <= 0) {
            selected.loadTimelinePosts();
        }

        // Set new index
        mSelected = position;
    }

    public IconType getIconType(int position) {
        Map<Integer, IconType> map = getIconTypeMap();
        // Return null or actual item
        return map != null ? map.get(position) : null;
    }

    /**
     * Callers get a read-only view. Changes go through setIconTypeMap.
     */
    public Map<Integer, IconType> getIconTypeMap() {
        // Return null or unmodifiable map
        return mTypeMap != null ?
                Collections.unmodifiableMap(mTypeMap) : null;
    }

    public final void setIconTypeMap(Map<Integer, IconType> typeMap) {
        // Assign items or null
        if (typeMap == null) {
            mTypeMap = null;
        } else {
            // Copy values
            mTypeMap = new HashMap<>(typeMap);
        }
    }

    public void addListener(UpdateListener<ManagerCampaignArray, List<TimelinePost>, Void> item) {
        // Add listener
        if (item != null) {
            mListenerArray.add(item);
        }
    }

    public void removeListener(UpdateListener<ManagerCampaignArray, List<TimelinePost>, Void> item) {
        // Remove listener or clear all
        if (item != null) {
            mListenerArray.remove(item);
        } else {
            mListenerArray.clear();
        }
    }

    public int getSelected() {
        return mSelected;
    }
}
