/*
 * Manages photo reports through one shared instance that holds the draft report being edited, the
 * category groups and "extra" project mapping loaded from the server, and a fixed list of excluded
 * locations. Loading categories starts with a location request: a one-shot local receiver waits
 * for the location broadcast, then queries the "services" endpoint with coordinates, or falls back
 * to the Realm cache when offline. A successful response updates the in-memory groups and extras
 * and replaces the cached copy. Offline reports stored in Realm are sent one at a time: images
 * without ids are uploaded first, then the report JSON is posted and deleted, and the next stored
 * report is picked up. The offlineReport field marks a send in progress.
 */
package com.dallador.zlepseme_cesko.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;
import com.dallador.zlepseme_cesko.photo.Group;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReportImage;
import com.dallador.zlepseme_cesko.photo.Service;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReport;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReportImage;
import com.dallador.zlepseme_cesko.realm.MRRealmObject;
import com.dallador.zlepseme_cesko.realm.MRRealmReportCategories.MRRealmReportCategories;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.net.UtilNet;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;

public class ManagerPhotoReport extends ManagerBase<ManagerPhotoReport.Adapter>
{
    /**
     * Created lazily by getInstance inside a lock on the class, checked again inside the lock so
     * only the first caller constructs it.
     */
    private static ManagerPhotoReport sInstance;

    /**
     * Retrofit endpoints relative to BASE_API_URL; JSONObject bodies and responses rely on the
     * JsonConverterFactory added in buildAdapter.
     */
    public interface Adapter
    {
        @POST("reports")
        Call<JSONObject>postReport(@Body JSONObject jObj);

        @PUT("file")
        @Headers("Content-Type: application/octet-stream")
        Call<JSONObject>uploadImage(@Body RequestBody image);

        @GET("services")
        Call<JSONObject> getCategoryArray(@QueryMap Map<String, String>queryParams);
    }

    /**
     * One-shot receiver that turns a location broadcast into a category request and passes the
     * caller's callback through.
     */
    protected class CategoryBroadcastCallback extends BroadcastReceiver
    {
        private Callback<JSONObject> mCallback;

        public CategoryBroadcastCallback(Callback<JSONObject> callback)
        {
            mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Unregisters before doing any work so that a later broadcast with one of the same
            // actions does not start a second category load.
            ActivityBase.unregisterLocalReceiver(context, this);
            Location location = LocationService.extractLocation(intent);

            // Fall back to a placeholder location when none is available
            if (location == null) {
                // Because loadCategoryArray(Location, ...) only adds coordinates when the location
                // is non-null, this placeholder makes the request still carry "long"="1.0" and
                // "lat"="1.0".
                location = new Location("");
                location.setLatitude(1);
                location.setLongitude(1);
            }

            loadCategoryArray(location, mCallback);
        }
    }

    public static final String BASE_API_URL = "https://api.photo-reports.example/api-v2/";
    public static final String REPORT_API_METHOD = "reports";
    public static final String CATEGORY_API_METHOD = "services";
    public static final String IMAGE_UPLOAD_API_METHOD = "file";

    public static String ZMAPUJTO_RESPONSE_GROUPS_KEY = "Zmapujto-response-groups";
    public static String ZMAPUJTO_RESPONSE_EXTRA_KEY = "Zmapujto-response-extra";
    public static final String ACTION_PREFIX_LOCATION = "PHOTO_REPORT_";

    /**
     * Null means no categories are loaded; replaced as a whole by setCategoryArray and cleared by
     * clearGroupArray or reset.
     */
    private List<Group>mGroupArray = null;
    /**
     * Entries with "defaultGroup" and "defaultLeaf" keys, read by serviceForProjectGroup to pick a
     * default service.
     */
    private JSONArray mExtraArray = null;
    private PhotoReport mPhotoReport = null;
    /**
     * Filled only in getInstance, so an instance made directly through a public constructor starts
     * with an empty list and matches nothing.
     */
    private ArrayList<ExcludedReportLocation> exludedLocations = new ArrayList<>();
    public LinkedHashMap<String, String> sourceImages = new LinkedHashMap<>();
    /**
     * Non-null while an offline report is being sent; checkOfflineReportsToSend starts a new send
     * only when this is null, so at most one send chain runs at a time.
     */
    private MROfflineReport offlineReport = null;

    public static ManagerPhotoReport getInstance()
    {
        if(sInstance == null)
        {
            synchronized (ManagerPhotoReport.class)
            {
                if(sInstance == null){
                    sInstance = new ManagerPhotoReport();
                    // Runs once, right after construction inside the lock; list order decides
                    // which entry the checkExcluded methods return first.
                    sInstance.exludedLocations.addAll(
                            Arrays.asList(ExcludedReportLocation.mTrutnov, ExcludedReportLocation.mProstejov, ExcludedReportLocation.mNovyJicin, ExcludedReportLocation.mPrahaKolovraty, ExcludedReportLocation.mKolin,
                                    ExcludedReportLocation.mLindlar, ExcludedReportLocation.mWetter, ExcludedReportLocation.mMunster,
                                    ExcludedReportLocation.mNidderau, ExcludedReportLocation.mHaiger, ExcludedReportLocation.mMartin,
                                    ExcludedReportLocation.mTrnava, ExcludedReportLocation.mTrencin));
                }
            }
        }
        return sInstance;
    }

    public Class<ManagerPhotoReport.Adapter> getAdapterClass() {
        return ManagerPhotoReport.Adapter.class;
    }

    public ManagerPhotoReport(String url){
        super(url);
    }

    public ManagerPhotoReport() {super(BASE_API_URL);}

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> type)
    {
        // Registered before the superclass builds the adapter, so it is in place for the
        // JSONObject request and response types Adapter declares.
        builder.addConverterFactory(new JsonConverterFactory());
        return super.buildAdapter(builder, baseUrl, type);
    }

    /**
     * Null input returns false and keeps the previous list; entries that fail to parse are logged
     * and skipped, so five inputs with one bad entry give four groups.
     */
    protected boolean setCategoryArray(JSONArray groupData)
    {
        if(groupData == null)
        {
            return false;
        }

        List<Group>groupArray = new ArrayList<>();
        for(int i = 0; i < groupData.length(); i++)
        {
            try{
                groupArray.add(new Group(groupData.getJSONObject(i)));
            }catch (Throwable e){
                Log.w(getClass().getSimpleName(), "Failed to parse photo report category [" + i + "]: " + e);
            }
        }
        mGroupArray = groupArray;
        return true;
    }

    /**
     * Asynchronous: the return value comes from the location request, and the callback is only
     * reached later through CategoryBroadcastCallback. Any of the three broadcast actions triggers
     * the load, since the receiver substitutes a placeholder when no location is present.
     */
    public boolean loadCategoryArray(Context appContext, Callback<JSONObject>callback)
    {
        appContext = appContext != null ? appContext.getApplicationContext() : null;
        ActivityBase.registerLocalReciever(appContext, new CategoryBroadcastCallback(callback),
                LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION, "LOCATION_UPDATED"),
                LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION, "LOCATION_UNAVAILABLE"),
                LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION, "LOCATION_DISABLED"));
        return LocationService.getLocation(appContext, null, ACTION_PREFIX_LOCATION);
    }

    /**
     * Reads the first cached category row, converts its JSON string through a Gson Map into a
     * JSONObject, and as a side effect refreshes mGroupArray and mExtraArray. Returns null when no
     * row or string exists or conversion throws.
     */
    public JSONObject getCachedCategoryList(){
        MRRealmReportCategories categoriesDB = MRRealmObject.getDefaultRealm().where(MRRealmReportCategories.class).findFirst();
        if(categoriesDB == null || categoriesDB.getCategoriesString() == null){
            return null;
        }
        Gson gson = new Gson();
        try {
            JSONObject jObj = (JSONObject) UtilJson.toJSON(gson.fromJson(categoriesDB.getCategoriesString(), Map.class));
            setCategoryArray(UtilJson.getJSONArray(jObj, "groups"));
            mExtraArray = UtilJson.getJSONArray(jObj, "extra");
            return jObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When offline, the callback is invoked synchronously with a null Call, with the cached
     * categories on success or a bare Throwable when nothing is cached, and the method returns
     * null.
     */
    public Call<JSONObject> loadCategoryArray(Location location, Callback<JSONObject>callback)
    {   if(!UtilNet.isConnected(ApplicationMobileRadio.appContext)){
            JSONObject jObj = getCachedCategoryList();
            if(jObj != null){
                if(callback != null) {
                    callback.onResponse(null, Response.success(jObj));
                }
            }else{
                if(callback != null){
                    callback.onFailure(null, new Throwable());
                }
            }
            return null;
        }
        Map<String,String>params = new HashMap<>();
        if(location != null)
        {
            // Coordinates are sent as plain string concatenation, so latitude 50.08 and longitude
            // 14.42 become lat="50.08" and long="14.42".
            params.put("long", "" + location.getLongitude());
            params.put("lat", "" + location.getLatitude());
        }
        // CategoryArrayCallback sits inside ValidationCallback so the manager's state and cache
        // are updated before the caller's callback runs.
        return super.loadData(getAdapter().getCategoryArray(params),
                new ManagerBase.ValidationCallback(new CategoryArrayCallback(callback)));
    }

    public Call<JSONObject> uploadImage(File image, Callback<JSONObject>callback)
    {
        // A null file returns null without invoking the callback.
        if(image == null)
            return null;
        RequestBody imageData = RequestBody.create(MediaType.parse("multipart/form-data"), image);
        return loadData(getAdapter().uploadImage(imageData), new ManagerBase.ValidationCallback(callback));
    }

    public Call<JSONObject> postReport(Callback<JSONObject>callback)
    {return postReport(mPhotoReport, callback);}

    public Call<JSONObject> postReport(PhotoReport report, Callback<JSONObject>callback)
    {
        if(report == null)
            return null;
        return postReportJSON(report.getReportJson(), callback);
    }

    public Call<JSONObject> postReportJSON(JSONObject report, Callback<JSONObject>callback)
    {
        if(report == null)
            return null;
        return super.loadData(getAdapter().postReport(report), new ManagerBase.ValidationCallback(callback));
    }

    public List<Group> getGroupArray()
    {
        return mGroupArray == null ? null : Collections.unmodifiableList(mGroupArray);
    }

    /**
     * destroyPhotoReport returns true on every path, so in practice reset always clears the groups
     * and returns true.
     */
    public boolean reset(){
        if(destroyPhotoReport())
        {
            clearGroupArray();
            return true;
        }
        return false;
    }

    public Service getService()
    {
        return mPhotoReport == null ? null : mPhotoReport.getService();
    }

    /**
     * The previous service is deselected first, so the selected flag stays only on the report's
     * current service. With no draft, nothing is deselected or set.
     */
    public void setService(Service service)
    {
        Service currentService = getService();
        if(currentService != null) {
            currentService.setSelected(false);
        }
        if(mPhotoReport == null)
            return;
        mPhotoReport.setService(service);
        if(service != null)
            service.setSelected(true);
    }

    public void addImage(Bitmap image, Context context, BaseIssueFile.Callback<Bitmap> callback){
        if(mPhotoReport != null){
            mPhotoReport.addPhoto(context, image, callback);
        }
    }

    /**
     * Replaces the reference to any earlier draft; only destroyPhotoReport deletes a draft's
     * files.
     */
    public PhotoReport createPhotoReport(Context appContext)
    {
        if(appContext == null)
            return null;
        mPhotoReport = new PhotoReport(appContext);
        return mPhotoReport;
    }

    public boolean destroyPhotoReport()
    {
        if(mPhotoReport == null)
            return true;
        mPhotoReport.deleteFiles();
        mPhotoReport = null;
        return true;
    }

    /**
     * Two-step lookup. For example, with an extra entry {defaultGroup:"P1", defaultLeaf:"L3"},
     * pgroup "P1" yields leaf "L3", then the first project-type group with code "P1" is searched
     * for a service with code "L3". Returns null if either step finds nothing.
     */
    public Service serviceForProjectGroup(String pgroup)
    {
        String pleaf = null;
        if(mExtraArray!= null && pgroup != null) {
            for(int i = 0; i < mExtraArray.length(); i++)
            {
                try {
                    JSONObject obj = (JSONObject) mExtraArray.get(i);
                    String foundPgroup = UtilJson.getString(obj, "defaultGroup", null);
                    if(pgroup.equals(foundPgroup)){
                        pleaf = UtilJson.getString(obj, "defaultLeaf", null);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(pleaf != null && mGroupArray != null && pgroup != null)
        {
            for(Group g : mGroupArray){
                if(g.isProjectType() && pgroup.equals(g.code)){
                    for(Service s : g.getServiceArray()){
                        if(pleaf.equals(s.code))
                            return s;
                    }
                }
            }
        }
        return null;
    }

    public void checkOfflineReportsToSend(){
        // Only starts when no send is in progress and the device is connected; the first stored
        // report is picked inside a Realm transaction.
        if(offlineReport == null && UtilNet.isConnected(ApplicationMobileRadio.appContext)){
            MRRealmObject.getDefaultRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    MROfflineReport offlineReportFirst = realm.where(MROfflineReport.class).findFirst();
                    if(offlineReportFirst != null){
                        proccessOfflineReport(offlineReportFirst);
                    }
                }
            });
        }
    }

    /**
     * Uploads at most one image per pass: the first image without an id is uploaded and the method
     * returns, and its success handler saves the id, deletes the local file and re-enters. Once
     * every image has an id, the ids are put into the stored JSON and the report is posted. An
     * upload or post failure clears offlineReport and leaves the Realm records for a later
     * attempt.
     */
    private void proccessOfflineReport(final MROfflineReport offlineReport){
        this.offlineReport = offlineReport;
        JSONArray imageJsonArray = new JSONArray();
        for(final MROfflineReportImage image : offlineReport.images){
            if(image.getId() == null){
                final PhotoReportImage reportImage = new PhotoReportImage(new File(image.getImageFile()));
                reportImage.uploadFile(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        Realm realm = MRRealmObject.getDefaultRealm();
                        realm.beginTransaction();
                        // Stores the id that reportImage holds after the upload, inside a
                        // transaction because the object is Realm-managed.
                        image.setId(reportImage.id);
                        realm.commitTransaction();
                        reportImage.deleteFile();
                        proccessOfflineReport(ManagerPhotoReport.this.offlineReport);
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        ManagerPhotoReport.this.offlineReport = null;
                    }
                });
                return;
            }else{
                imageJsonArray.put(image.getId());
            }
        }
        try {
            JSONObject offlineData = new JSONObject(offlineReport.getOfflineString());
            // Sets "photos" to the uploaded ids in the same order as the stored images.
            UtilJson.put(offlineData, "photos", imageJsonArray);
            postReportJSON(offlineData, new Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    if(response.body() != null){
                        Log.d("Offline report saved", response.body().toString());
                        Realm realm = MRRealmObject.getDefaultRealm();
                        realm.beginTransaction();
                        // Images are deleted before their parent report, then the busy flag is
                        // cleared and the next stored report, if any, is started.
                        ManagerPhotoReport.this.offlineReport.images.deleteAllFromRealm();
                        ManagerPhotoReport.this.offlineReport.deleteFromRealm();
                        realm.commitTransaction();
                        ManagerPhotoReport.this.offlineReport = null;
                        checkOfflineReportsToSend();
                    }
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    t.printStackTrace();
                    ManagerPhotoReport.this.offlineReport = null;
                }
            });
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first excluded location in list order whose area check accepts the location; a
     * null location returns null.
     */
    public ExcludedReportLocation checkExcludedMatchForLocation(Location fromLocation){
        if(fromLocation != null){
            for(ExcludedReportLocation item : exludedLocations){
                if(item.checkLocation(fromLocation)){
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Same first-match search as above, keyed by account id instead of position.
     */
    public ExcludedReportLocation checkExcludedMatchForAccount(int accountId){
        for(ExcludedReportLocation item : exludedLocations){
            if(item.checkAccount(accountId)){
                return item;
            }
        }
        return null;
    }

    public void clearGroupArray(){
        mGroupArray = null;
    }

    public PhotoReport getPhotoReport(){return mPhotoReport;}

    /**
     * Applies a category response to the manager, then forwards it to the wrapped callback, so the
     * caller already sees the new groups.
     */
    private class CategoryArrayCallback extends CallbackWrapper<JSONObject>
    {
        public CategoryArrayCallback(){
            //Nothing to implement
        }
        public CategoryArrayCallback(Callback<JSONObject> callback)
        {
            super(callback);
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
        {
            ManagerPhotoReport.this.setCategoryArray(UtilJson.getJSONArray(response.body(), "groups"));
            ManagerPhotoReport.this.mExtraArray = UtilJson.getJSONArray(response.body(), "extra");
            try {
                Gson gson = new Gson();
                String serializedData = gson.toJson(UtilJson.toMap(response.body()));
                io.realm.Realm realm = MRRealmObject.getDefaultRealm();
                realm.beginTransaction();
                // Deleting every row before creating one keeps at most one cached row, which
                // getCachedCategoryList reads with findFirst.
                realm.delete(MRRealmReportCategories.class);
                MRRealmReportCategories reportCategories = realm.createObject(MRRealmReportCategories.class);
                reportCategories.setCategoriesString(serializedData);
                realm.commitTransaction();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onResponse(call, response);
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t)
        {
            // Failures are forwarded to the wrapped callback first and only then logged; cached
            // and in-memory categories are left as they were.
            super.onFailure(call, t);
            Log.w("ManagerPhotoReport", "Failed to load photo category groups: " + t);
        }
    }
}
