/*
 * Loads a paged list of campaigns from the campaign-list endpoint and, separately, pages timeline
 * posts into a local list. getPageRequest filters the request by the stored campaign ids, sent as
 * types[], and by the user's provider ids when a city is selected. loadPage holds the request back
 * until login by registering a one-shot broadcast receiver that resumes it. Response items are
 * parsed by a converter built in buildAdapter, and getArray puts any locally held campaigns ahead
 * of the base array. The title, id list and enabled flag are saved to JSON and restored from it.
 */
package com.dallador.zlepseme_cesko.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.detail.campaign.IconType;
import com.dallador.zlepseme_cesko.detail.campaign.ItemCampaign;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class ManagerCampaignArray extends ManagerBaseArray<ItemCampaign, ManagerCampaignArray.Adapter> {
    private ManagerUser mManagerUser = null;
    private String mTitle = null;
    /**
     * Campaign ids sent as types[]; while this is empty, getPageRequest returns null and no
     * campaign request is built.
     */
    private final List<String> mCampaignsIdList = new ArrayList<>();
    /**
     * Number of timeline pages already loaded. loadTimelinePosts asks for mPage+1, so the first
     * call requests page 1.
     */
    private int mPage = 0;
    /**
     * Page size, sent as "count" to the campaign request and passed to the timeline request.
     */
    private int mCount = 10;
    /**
     * Timeline posts keep accumulating across calls; nothing in this class clears them.
     */
    private List<TimelinePost> mPost = new ArrayList<>();

    /**
     * Maps an IconType id to its IconType and is handed to every ItemCampaign the converter
     * parses.
     */
    private Map<Integer, IconType> mTypeMap = new HashMap<>();

    /**
     * Created once on the first buildAdapter call and reused for every later adapter build.
     */
    protected ApiJsonArrayConverter<ItemCampaign> mConverter = null;

    public ManagerCampaignArray(ManagerUser managerUser, int count) {
        this("https://api.munipolis.com/api/", managerUser, count);
    }

    public ManagerCampaignArray(String baseUrl, ManagerUser managerUser, int count) {
        super(baseUrl);
        setManagerUser(managerUser);
        this.mCount = count;
    }
    /**
     * The typeMap argument is applied by fromJson, which also sets the title and possibly one
     * campaign id.
     */
    public ManagerCampaignArray(ManagerUser managerUser, org.json.JSONObject json, Map<Integer, IconType> typeMap, int count) {
        this(managerUser, count);
        fromJson(json, typeMap);
    }
    public ManagerCampaignArray(ManagerUser managerUser, String title, Map<Integer, IconType> typeMap, int count) {
        this(managerUser, count);
        mTitle = title;
        mTypeMap = typeMap;
    }

    @Override
    protected Call<ApiJsonArrayConverter.ArrayData<ItemCampaign>> getPageRequest(int page, Map<String, String> query) {
        // Without campaign ids the method returns null before the query is touched.
        if (!hasApiTypes()) return null;

        Collection<Integer> providerIds = Collections.<Integer>emptySet();
        if (mManagerUser != null) {
            // A non-null map from the caller is changed in place; a null one is replaced by a new
            // map.
            if (query == null) query = new HashMap<>();
            query.put("page", "" + page);
            query.put("hash", mManagerUser.getUserhash());
            query.put("providerHash", "PROVIDER_HASH_PLACEHOLDER");
            query.put("count", "" + mCount);

            // Provider ids are sent only when a city detail is set. Otherwise the empty set adds
            // no providerId[] parameters.
            if (ManagerDetail.getInstance().getCity() != null) {
                providerIds = mManagerUser.getProviderIds();
            }
        }
        // The campaign ids go as the types[] parameter.
        return getAdapter().getCampaigns(providerIds, getCampaignsIdList(), query);
    }

    @Override
    public Class<ManagerCampaignArray.Adapter> getAdapterClass() {
        return ManagerCampaignArray.Adapter.class;
    }

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        // The converter reads mTypeMap each time it parses an item, so a later setTypeMap(Map)
        // changes how later responses are parsed.
        if (mConverter == null) mConverter = new ApiJsonArrayConverter<ItemCampaign>("campaigns") {
            @Override
            protected ItemCampaign convertItem(String jsonString) throws Throwable {
                return new ItemCampaign(new org.json.JSONObject(jsonString), mTypeMap);
            }
        };
        builder.addConverterFactory(new DefaultFactory<>(mConverter));

        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    protected Call<ApiJsonArrayConverter.ArrayData<ItemCampaign>> loadPage(int page, Map<String, String> query,
            retrofit2.Callback<ApiJsonArrayConverter.ArrayData<ItemCampaign>> callback) {
        // When no user is logged in, the request is handed to a receiver and null is returned. The
        // callback then fires only after the login broadcast arrives.
        SpothillManager manager = SpothillManager.getInstance();
        if (! manager.isLogged()) {
            manager.registerUserLoginReceiver(new ManagerCampaignArray.ReceiverCampaignArrayLoad(page, callback));
            return null;
        }
        return super.loadPage(page, query, callback);
    }

    @Override
    public List<ItemCampaign> getArray() {
        // Builds a new list each time, with local campaigns first and then the base array's items,
        // so changing the result leaves both sources as they are.
        List<ItemCampaign> all = new ArrayList<>(mSpothillCampaignArray);
        all.addAll(super.getArray());
        return all;
    }

    private final List<ItemCampaign> mSpothillCampaignArray = new ArrayList<>();
    /**
     * A null argument only clears the local list and returns without reporting anything.
     */
    protected void setSpothillCampaigns(List<Object> array) {
        if (array == null) { mSpothillCampaignArray.clear(); return; }
        int newSize = array.size();
        int oldSize = mSpothillCampaignArray.size();

        for (int i=0; i<Math.min(newSize, oldSize); ++i) { }
        for (int i=oldSize; i<newSize; ++i) { }
        // Trims from the end so the remaining indices stay valid. For example, old size 5 and new
        // size 3 removes index 4 and then index 3.
        for (int i=oldSize-1; i>=newSize; --i) mSpothillCampaignArray.remove(i);

        // The given list is wrapped as a successful response and passed to reportResponse.
        reportResponse(null, Response.success(array));
    }

    public org.json.JSONObject toJson() {
        org.json.JSONObject json = new org.json.JSONObject();
        UtilJson.put(json, "title", mTitle);
        UtilJson.put(json, "campaignListIds", getCampaignsIdListJson());
        // The enabled flag is stored as 1 or 0 rather than as a boolean.
        UtilJson.put(json, "spothillCampaigns", getSpothillEnabled() ? 1 : 0);
        return json;
    }

    /**
     * A null json clears the title and the id list. A json without "type" keeps the current ids,
     * and a "type" string becomes a one-element id list.
     */
    public void fromJson(org.json.JSONObject json, Map<Integer, IconType> typeMap) {
        setTypeMap(typeMap);
        if (json != null) {
            setTitle(UtilJson.getString(json, "title", null));
            String type = UtilJson.getString(json, "type", null);
            if (type != null) setCampaignsIdList(Arrays.asList(type));

        } else {
            setTitle(null);
            setCampaignsIdList((Collection<String>) null);
        }
    }

    public boolean hasApiTypes() {
        return ! mCampaignsIdList.isEmpty();
    }

    /**
     * Being non-null is what getSpothillEnabled reports as enabled.
     */
    private SpothillCallback mSpothillCallback = null;
    private class SpothillCallback implements com.dallador.zlepseme_cesko.util.callback.Callback<SpothillManager, List<Object>, Void> {
        @Override public Void onCall(SpothillManager sender, List<Object> userData) {
            return null;
        }
    }

    protected void registerSpothill(SpothillManager sm) {
    }
    protected void unRegisterSpothill(SpothillManager sm) {
        setSpothillCampaigns(null);
        if (sm != null) {
            getSpothillEnabled();
        }

    }
    public void setSpothillEnabled(boolean enabled) {
        if (enabled) {
            mSpothillCallback = new SpothillCallback();
            registerSpothill(SpothillManager.getInstance());
        } else {
            unRegisterSpothill(SpothillManager.getInstance());
            mSpothillCallback = null;
        }
    }
    public boolean getSpothillEnabled() {
        return (mSpothillCallback != null);
    }


    /**
     * Returns a copy, so callers cannot change the stored ids.
     */
    public ArrayList<String> getCampaignsIdList() {
        return new ArrayList<>(mCampaignsIdList);
    }
    public JSONArray getCampaignsIdListJson() {
        List<String> array = getCampaignsIdList();
        JSONArray json = new JSONArray();
        for (String item: array) json.put(item);
        return json;
    }
    /**
     * Always clears first, so a null list leaves the ids empty.
     */
    public void setCampaignsIdList(Collection<String> list) {
        mCampaignsIdList.clear();
        if (list == null) return;
        mCampaignsIdList.addAll(list);
    }
    /**
     * Entries that fail getString are logged and skipped, while the readable ones are still kept.
     */
    public void setCampaignsIdList(JSONArray array) {
        mCampaignsIdList.clear();
        if (array == null) return;
        for (int i=0; i<array.length(); ++i) {
            try {
                mCampaignsIdList.add(array.getString(i));
            } catch (Throwable e) {
                Log.w(getClass().getSimpleName(), "Failed to parse campaign list id: "+e);
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public ManagerUser getManagerUser() {
        return mManagerUser;
    }

    public Map<Integer, IconType> getTypeMap() {
        return mTypeMap;
    }
    /**
     * A null array sets the map to null. Otherwise the current map object, which may be one passed
     * to setTypeMap(Map), is cleared and refilled. Null entries are skipped, and for duplicate ids
     * the last one wins.
     */
    public void setTypeMap(IconType... typeMap) {
        if (typeMap == null) mTypeMap = null;
        else {
            if (mTypeMap == null) mTypeMap = new HashMap<>();
            else mTypeMap.clear();
            for (IconType i : typeMap) if (i != null) mTypeMap.put(i.getId(), i);
        }
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setManagerUser(ManagerUser managerUser) {
        mManagerUser = managerUser;
    }

    /**
     * Stores the caller's map itself rather than a copy.
     */
    public void setTypeMap(Map<Integer, IconType> typeMap) {
        mTypeMap = typeMap;
    }

    /**
     * Each element of the two collections becomes a repeated providerId[] or types[] parameter.
     * Because encoded is true, the values are inserted without URL-encoding.
     */
    public interface Adapter {
        @GET("campaign/list/")
        Call<ApiJsonArrayConverter.ArrayData<ItemCampaign>> getCampaigns(@Query(value = "providerId[]", encoded = true) Collection<Integer> ids, @Query(value = "types[]", encoded = true) Collection<String> types, @QueryMap Map<String, String> query);
    }


    /**
     * Uses the city ids of the ManagerUser singleton, not mManagerUser, and requests the page
     * after the last one loaded.
     */
    public void loadTimelinePosts() {
        ArrayList<String> getCampaignsIdList = getCampaignsIdList();

        ArrayList<Integer> getCitySettingsList = new ArrayList<>();
        for (MRCitySettings city: ManagerUser.getInstance().user.getCities()) {
            getCitySettingsList.add(city.getCityId());
        }




        Call<TimelineResponse> campaignsCall = ManagerTimeline.getInstance(). loadTimelinePosts(getCampaignsIdList,getCitySettingsList, new ArrayList<>(), false,null, mPage+1, mCount,
                new retrofit2.Callback<TimelineResponse>() {
                    @Override
                    public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response) {

                        TimelineResponse timelineResponse = response.body();
                        if(timelineResponse != null) {

                            // The page advances only when a body arrives, so a response without a
                            // body makes the next call request the same page again.
                            mPage++;
                            mPost.addAll(timelineResponse.getPosts());
                        }

                        // Listeners are notified whether or not the body was null.
                        for (ManagerBase.Listener listener : getListenerArray()) {
                            listener.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<TimelineResponse> call, Throwable t) {

                        for (ManagerBase.Listener listener : getListenerArray()) {
                            listener.onFailure(call, t);
                        }
                    }
                }

        );


        // onStart is sent to listeners after the call has been issued.
        for (ManagerBase.Listener listener : getListenerArray()) {
            listener.onStart(campaignsCall);
        }



    }

    /**
     * One-shot receiver that resumes a page load once the login broadcast arrives.
     */
    protected class ReceiverCampaignArrayLoad extends BroadcastReceiver {
        private int page;
        private retrofit2.Callback<ApiJsonArrayConverter.ArrayData<ItemCampaign>> mCallback;

        public ReceiverCampaignArrayLoad(int page, retrofit2.Callback<ApiJsonArrayConverter.ArrayData<ItemCampaign>> callback) {
            this.page = page; this.mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls the base loadPage directly to skip the login check. The original query is not
            // carried over; null is passed instead.
            ManagerCampaignArray.super.loadPage(page, null, mCallback);
            // Unregisters itself after one delivery, so each deferred load runs only once.
            ActivityBase.unregisterLocalReceiver(context, this);
        }
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<TimelinePost> getPostsArray() {
        return mPost;
    }


}
