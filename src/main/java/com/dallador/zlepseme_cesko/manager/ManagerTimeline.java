/*
 * Wraps a timeline REST service behind Retrofit. It builds JSON request bodies for listing,
 * reading, creating, editing, liking, sharing, resolving, deleting and commenting on posts, then
 * passes each call to loadData with a ValidationCallback. Adapter is built through the base class
 * and decodes bodies into TimelineResponse. PostsAdapter returns raw JSONObject,
 * PostsCommentsAdapter decodes TimelinePostCommentResponse, and both are built lazily and cached
 * in fields. Almost every request is created only inside the getTokenHeader callback, so results
 * arrive only through the callback; every method returning a Call except getUrlForUploadFiles
 * returns null.
 */
package com.dallador.zlepseme_cesko.manager;

import android.location.Location;
import android.util.Log;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostCommentResponse;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostPoll;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class ManagerTimeline extends ManagerBase<ManagerTimeline.Adapter>
{
    /**
     * Shared instance, created on the first getInstance call and then reused.
     */
    private static ManagerTimeline sInstance;



    public ManagerTimeline()
    {
        // Default API base handed to ManagerBase; the other constructor lets a caller supply a
        // different base URL.
        super("https://api.timeline-service.example/api/");
    }

    public ManagerTimeline(String url) {
        super(url);
    }

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * keeps two racing threads from each creating one.
     */
    public static ManagerTimeline getInstance()
    {
        if (sInstance == null)
        {
            synchronized (ManagerTimeline.class){
                if(sInstance == null) sInstance = new ManagerTimeline();
            }

        }
        return sInstance;
    }

    @Override
    protected void onUrlUpdate(HttpUrl pUrl) {
        super.onUrlUpdate(pUrl);

    }

    /**
     * Registers a JsonConverterFactory whose response converter is Adapter.CONVERTER, so the main
     * Adapter's calls decode into TimelineResponse, then delegates the rest of the build to the
     * base class.
     */
    @Override
    protected <T> T buildAdapter(retrofit2.Retrofit.Builder pBuilder, HttpUrl pUrl, Class<T> pAdapterClass) {

        JsonConverterFactory factory = new JsonConverterFactory();
        factory.setResponseConverter(Adapter.CONVERTER);

        pBuilder.addConverterFactory(factory);

        return super.buildAdapter(pBuilder,pUrl,pAdapterClass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }


    /**
     * Overload without a group filter; passing null for groupIds skips the group branch below.
     */
    public final Call<TimelineResponse> loadTimelinePosts(ArrayList<String> pFilter,ArrayList<Integer> pAdditionalCitiesIds, ArrayList<Integer> pCityIds,boolean pLoadFromAllCities,Location location
        , int page, int perPage, Callback<TimelineResponse> pCallback){
        return loadTimelinePosts(pFilter,pAdditionalCitiesIds,pCityIds,null,pLoadFromAllCities,location,page,perPage,pCallback);
    }

    /**
     * Precondition: filter, additionalCitiesIds and cityIds must be non-null, since they are
     * dereferenced unchecked, and ManagerUser must have a user. The caller's cityIds list is
     * changed in place: extra ids are appended and, for demo users, one entry equal to 1 is
     * removed.
     */
    public final Call<TimelineResponse> loadTimelinePosts(ArrayList<String> filter, ArrayList<Integer> additionalCitiesIds, ArrayList<Integer> cityIds, ArrayList<Integer> groupIds, boolean pLoadFromAllCities, Location location
                                     , int page, int perPage, Callback<TimelineResponse> pCallback)
    {

        // No de-duplication: [5] plus [5, 7] becomes [5, 5, 7].
        cityIds.addAll(additionalCitiesIds);

        // the pinned ordering is used unless a placeholder city is selected
        boolean allCities = !Arrays.asList(new Integer[]{-2, -200}).contains(ManagerDetail.getInstance().currentCityId);
        JSONObject params = new JSONObject();
        UtilJson.put(params, "page", page);
        UtilJson.put(params, "perPage", perPage);
        UtilJson.put(params, "include", new JSONArray(Arrays.asList(new String[]{"files", "poll", "data", "images", "lastComment"})));
        // allCities is true when the current city id is neither -2 nor -200; in that case order is
        // ["isPinned", "-publishAt"], otherwise an empty order array is sent.
        UtilJson.put(params, "order", new JSONArray(allCities ?  Arrays.asList(new String[]{"isPinned", "-publishAt"}) : new ArrayList<>()));
        // Collects every filter criterion and is attached to params under "filter" once it is
        // complete.
        JSONObject filterj = new JSONObject();


        ManagerUser mUser = ManagerUser.getInstance();
        // Demo users send no userId and lose city 1; other users always send their id. This
        // dereferences user without the null check that likePost uses.
        if (mUser.user.demoUser)
        {
            // indexOf(1) boxes to Integer 1 and remove(int) removes by position, so only the first
            // occurrence is dropped.
            int index = cityIds.indexOf(1);
            if(index>=0){

                cityIds.remove(index);
            }
        }
        else
        {
            UtilJson.put( filterj, "userId", mUser.user.getId());
        }


        // An empty list, for example a demo user who selected only city 1, sends no cityId key at
        // all rather than an empty array.
        if(cityIds.size()>0)
            UtilJson.put(filterj, "cityId", new JSONArray(cityIds));


        // Selecting news also requests calendar entries: [news] becomes [news, calendar].
        JSONArray filterTypes = new JSONArray(filter);
        if (filter.contains(TimelineFilter.FilterType.news.name))
            filterTypes.put(TimelineFilter.FilterType.calendar.name);


        UtilJson.put( filterj,"types",filterTypes);

        // Coordinates are sent only when a location is known; without one the server gets no
        // position.
        if(location != null){
            UtilJson.put(filterj, "gpsLatitude", location.getLatitude());
            UtilJson.put(filterj, "gpsLongitude", location.getLongitude());
        }

        List<String> countryCodes = Arrays.asList(new String[]{ApplicationMobileRadio.mCountryTarget.getCountryCode()});
        // The country filter is the current target country's code and is added only when loading
        // from all cities.
        if (pLoadFromAllCities) {
            UtilJson.put(filterj, "countries", new JSONArray(countryCodes));
        }


        // With group ids, "types" is overwritten by a fixed list, so the caller's filter and the
        // news-to-calendar addition are discarded.
        if(groupIds!=null){
            UtilJson.put(filterj, "groupIds", new JSONArray(groupIds));
            UtilJson.put(filterj, "types", new JSONArray(Arrays.asList(new String[]{"news", "rss", "userPost", "calendarEvent"})));

        }
        UtilJson.put( params,"filter",filterj);

        // Logs the full request body at debug level, including the userId.
        Log.d("loadTimelinePosts", params.toString());

        // This stays null. The real call is built and enqueued inside the token callback, so the
        // response reaches the caller only through pCallback.
        Call<TimelineResponse> call = null;
        getTokenHeader(tokenHeader -> {
            loadData( getAdapter().postsList(
                    getSimplePaginationHeader(buildHeaders(true,true,tokenHeader)),params
            ), new ValidationCallback<>(pCallback));

        });


        return call;
    }


    /**
     * The poll id comes from intValue() on the post's boxed id, so a post without an id throws
     * here. Only the chosen option id is sent.
     */
    public final Call<JSONObject> updatePollAnswer(TimelinePostPoll pPost, int pOptionId, Callback<JSONObject> callback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put(params, "pollOptionId", pOptionId);

        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().updatePollAnswer(
                    buildHeaders(true,tokenHeader),params,pPost.getId().intValue()
            ), new ValidationCallback<>(callback));

        });

        return null;
    }

    /**
     * Fetches one post with the POST verb and a body. Unlike the list request, its include set has
     * no "data" entry.
     */
    public final Call<TimelineResponse> postById(int id, Callback<TimelineResponse> pCallback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put(params, "include", new JSONArray(Arrays.asList(new String[]{"files", "poll", "images","lastComment"})));
        Call<TimelineResponse> call = null;
        getTokenHeader(tokenHeader -> {
            loadData( getAdapter().postById(buildHeaders(true,true,tokenHeader),params,id)
                    , new ValidationCallback<>(pCallback));
        });
        return call;
    }


    /**
     * Type is fixed to 9 and comments are always enabled. Unlike most methods, the raw token
     * header map is sent without buildHeaders.
     */
    public final void createPost(int cityId,List<Integer> userGroups, String title, String message, Callback<TimelineResponse> pCallback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put(params, "title", title);
        UtilJson.put(params, "description", message);
        UtilJson.put(params, "cityId", cityId);
        UtilJson.put(params, "groupIds", new JSONArray(userGroups));
        UtilJson.put(params, "type", 9);
        UtilJson.put(params, "commentsEnabled",true);
        getTokenHeader(tokenHeader -> {
            loadData( getAdapter().createPost(tokenHeader,params)
                    , new ValidationCallback<>(pCallback));
        });

    }

    /**
     * Sends only title and description with PUT, using the raw token header map. Other post fields
     * are not part of the body.
     */
    public final void updatePost(int postId,String title,String description, Callback<TimelineResponse> pCallback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put(params, "title", title);
        UtilJson.put(params, "description", description);
        getTokenHeader(tokenHeader -> {
            loadData( getAdapter().updatePost(tokenHeader,params,postId), new ValidationCallback<>(pCallback));
        });
    }

    /**
     * The only request here that skips the token step: the caller supplies all headers, and the
     * live call is enqueued and returned so it can be cancelled.
     */
    public final Call<JSONObject> getUrlForUploadFiles(Callback<JSONObject> pCallback
            , Map<String, String> pHeaders)
    {
        Call<JSONObject> call = getPostsAdapter().gerUrlForUploadFiles(pHeaders);
        call.enqueue(new ValidationCallback<>(pCallback));
        return call;
    }

    /**
     * Sends the given paths as tempImagePaths to the post's images endpoint with PUT and the raw
     * token header.
     */
    public final void createPostFiles(int postId, List<String> imageUrls, Callback<JSONObject> pCallback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put(params, "tempImagePaths", new JSONArray(imageUrls));
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().createPostFiles(tokenHeader,params,postId)
                    , new ValidationCallback<>(pCallback));
        });

    }

    /**
     * Convenience overload using a page size of 10.
     */
    public final void postComments(TimelinePost pPost,int page,CallClosure closure, Callback<TimelinePostCommentResponse> pCallback){
        postComments(pPost, page,10,closure,pCallback);
    }

    /**
     * The method returns nothing because the call exists only inside the token callback; closure
     * is how a caller gets hold of that call.
     */
    public final void postComments(TimelinePost pPost,int page,int perPage,CallClosure closure, Callback<TimelinePostCommentResponse> pCallback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put(params, "page", page);
        UtilJson.put(params, "perPage", perPage);

        getTokenHeader(tokenHeader -> {
            Call<TimelinePostCommentResponse> call = loadData(getPostsCommentsAdapter().postComments(buildHeaders(false,true,false,false,
                    tokenHeader),pPost.getId(),params)
                    , new ValidationCallback<TimelinePostCommentResponse>(pCallback));
            // closure is optional; a null closure just means nobody receives the call.
            if (null != closure){
                closure.onExec(call);
            }

        });

    }

    /**
     * Uses the same POST path as postComments; only the body differs, with text instead of page
     * and perPage.
     */
    public final void makePostComment(TimelinePost pPost,String message, Callback<TimelinePostCommentResponse> pCallback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put(params, "text", message);
        getTokenHeader(tokenHeader -> {
            loadData( getPostsCommentsAdapter().makePostComment(tokenHeader,pPost.getId(),params)
                    , new ValidationCallback<TimelinePostCommentResponse>(pCallback));
        });

    }


    /**
     * Endpoints whose responses are decoded into TimelineResponse; postsList and createPost share
     * the same POST path and differ only in body.
     */
    public interface Adapter
    {
        @POST("timeline")
        Call<TimelineResponse> postsList(@HeaderMap Map<String, String> pHeaders, @Body JSONObject params);

        @POST("timeline/{id}")
        Call<TimelineResponse> postById(@HeaderMap Map<String, String> pHeaders, @Body JSONObject params, @Path("id") int pId);

        @PUT("timeline/{id}")
        Call<TimelineResponse> updatePost(@HeaderMap Map<String, String> pHeaders, @Body JSONObject params, @Path("id") int pId);

        @POST("timeline")
        Call<TimelineResponse> createPost(@HeaderMap Map<String, String> pHeaders, @Body JSONObject params);


        /**
         * Reads the whole body as a string and parses it. On malformed JSON it prints the stack
         * trace and returns null, so the call yields a null body instead of an error.
         */
        Converter<ResponseBody, TimelineResponse> CONVERTER = new Converter<ResponseBody, TimelineResponse>() {
            @Override
            public TimelineResponse convert(ResponseBody value) throws IOException {
                String stringBody = value.string();
                JSONObject json;
                try {
                    json = new JSONObject(stringBody);
                    return new TimelineResponse(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };


    }

    /**
     * Endpoints that return raw JSONObject. Some take the id as String, which is why callers pass
     * ""+id; others take int.
     */
    public interface PostsAdapter{
         @POST("signed-storage-url")
         Call<JSONObject> gerUrlForUploadFiles(@HeaderMap Map<String, String> pHeaders);

         @PUT("timeline/{id}/images")
         Call<JSONObject> createPostFiles(@HeaderMap Map<String, String> pHeaders, @Body JSONObject params, @Path("id") int pId);
         @POST("timeline/{id}/like")
         Call<JSONObject> likePost(@HeaderMap Map<String, String> headers, @Body JSONObject params, @Path("id") String postId);
         @POST("timeline/{id}/share")
         Call<JSONObject> sharePost(@HeaderMap Map<String, String> headers, @Body JSONObject params, @Path("id") String postId);

         @DELETE("timeline/{id}")
         Call<JSONObject> deletePost(@HeaderMap Map<String, String> headers, @Path("id") String postId);

         @POST("timeline/{id}/respond")
         Call<JSONObject> commentPost(@HeaderMap Map<String, String> headers, @Body JSONObject params, @Path("id") String postId);

         @PUT("polls/{id}/answers")
         Call<JSONObject> updatePollAnswer(@HeaderMap Map<String, String> headers, @Body JSONObject params, @Path("id") int postId);
         @PUT("comments/{id}")
         Call<JSONObject> updatePostComment(@HeaderMap Map<String, String> headers, @Body JSONObject params, @Path("id")int commentId);
         @DELETE("comments/{id}")
         Call<JSONObject> deletePostComment(@HeaderMap Map<String, String> headers, @Path("id")int commentId);

         @POST("timeline/{id}/subscribe")
         Call<JSONObject> subscribePost(@HeaderMap Map<String, String> headers, @Path("id")int timeline_id);
         @DELETE("timeline/{id}/unsubscribe")
         Call<JSONObject> unsubscribePost(@HeaderMap Map<String, String> headers, @Path("id")int timeline_id);

         @POST("timeline/{id}/resolve")
         Call<JSONObject> resolvePost(@HeaderMap Map<String, String> headers, @Path("id")String timeline_id);
    }

    /**
     * Comment endpoints decoded through their own converter, supplied by getPostsCommentsAdapter.
     */
    public interface PostsCommentsAdapter{
        @POST("timeline/{id}/comments")
        Call<TimelinePostCommentResponse> makePostComment(@HeaderMap Map<String, String> pHeaders, @Path("id") int id,  @Body JSONObject params);

        @POST("timeline/{id}/comments")
        Call<TimelinePostCommentResponse> postComments(@HeaderMap Map<String, String> pHeaders, @Path("id") int id,  @Body JSONObject params);

        /**
         * Same pattern as Adapter.CONVERTER: malformed JSON is logged and turns into a null body.
         */
        Converter<ResponseBody,TimelinePostCommentResponse> CONVERTER = new Converter<ResponseBody, TimelinePostCommentResponse>(){
            @Override
            public TimelinePostCommentResponse convert(ResponseBody value) throws IOException {
                String stringBody = value.string();
                JSONObject json;
                try{
                    json = new JSONObject(stringBody);
                    return new TimelinePostCommentResponse(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Built from getUrl() on first use and kept for the instance's lifetime; nothing in this class
     * resets them. The PostsAdapter cache is the field citySettingsAdapter.
     */
    private PostsCommentsAdapter postsCommentsAdapter = null;
    private PostsAdapter citySettingsAdapter = null;

    /**
     * Wraps PostsCommentsAdapter.CONVERTER in a DefaultFactory so comment responses decode to
     * TimelinePostCommentResponse.
     */
    protected final PostsCommentsAdapter getPostsCommentsAdapter() {

        if (postsCommentsAdapter == null)
        {
            Class<PostsCommentsAdapter> adapterClass = PostsCommentsAdapter.class;
            Converter.Factory factory = new DefaultFactory<>(PostsCommentsAdapter.CONVERTER);
            postsCommentsAdapter = buildAdapter(adapterClass, getUrl(), Collections.singletonList(factory));
        }
        return postsCommentsAdapter;
    }

    /**
     * The JsonConverterFactory gets no response converter here, so these endpoints yield plain
     * JSONObject.
     */
    protected final PostsAdapter getPostsAdapter() {
        if (citySettingsAdapter == null)
        {
            Class<PostsAdapter> adapterClass = PostsAdapter.class;
            JsonConverterFactory factory = new JsonConverterFactory();
            citySettingsAdapter = buildAdapter(adapterClass, getUrl(), Collections.singletonList(factory));
        }
        return citySettingsAdapter;
    }

    /**
     * userId is added only when a user is present, otherwise the body is empty. Returns null, so
     * the result comes only through callback.
     */
    public Call<JSONObject> likePost(TimelinePost pPost, Callback<JSONObject> callback)
    {
        JSONObject params = new JSONObject();
        if (ManagerUser.getInstance().user != null) {
            UtilJson.put( params, "userId", ManagerUser.getInstance().user.getId());
        }
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().likePost(
                    buildHeaders(true,tokenHeader),params,""+pPost.getId()
            ), new ValidationCallback<>(callback));
        });

        return null;
    }

    /**
     * Converts the numeric id to the String form that the endpoint takes.
     */
    public Call<JSONObject> sharePost(TimelinePost pPost, Callback<JSONObject> callback)
    {
        return sharePost(""+pPost.getId(),callback);
    }

    public Call<JSONObject> sharePost(String pPostId, Callback<JSONObject> callback)
    {
        JSONObject params = new JSONObject();
        if (ManagerUser.getInstance().user != null) {
            UtilJson.put( params, "userId", ManagerUser.getInstance().user.getId());
        }
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().sharePost(
                    buildHeaders(true,tokenHeader),params,pPostId
            ), new ValidationCallback<>(callback));
        });

        return null;
    }


    /**
     * Sends no body, only headers and the id in the path. Returns null, so the outcome comes only
     * through callback.
     */
    public Call<JSONObject> deletePost(TimelinePost pPost, Callback<JSONObject> callback)
    {
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().deletePost(
                    buildHeaders(true, tokenHeader),""+pPost.getId()
            ), new ValidationCallback<>(callback));
        });

        return null;
    }

    public Call<JSONObject> resolvePost(TimelinePost pPost, Callback<JSONObject> callback)
    {
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().resolvePost(
                    buildHeaders(true, tokenHeader),""+pPost.getId()
            ), new ValidationCallback<>(callback));
        });

        return null;
    }


    /**
     * Posts to the post's respond path, separate from the comments path used by makePostComment;
     * userId is included only when a user is present.
     */
    public Call<JSONObject> commentPost(TimelinePost pPost,String respond, Callback<JSONObject> callback)
    {
        JSONObject params = new JSONObject();
        if (ManagerUser.getInstance().user != null) {
            UtilJson.put( params, "userId", ManagerUser.getInstance().user.getId());
        }
        UtilJson.put( params, "text", respond);
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().commentPost(
                    buildHeaders(true,tokenHeader),params,""+pPost.getId()
            ), new ValidationCallback<>(callback));
        });

        return null;
    }



    /**
     * Addressed by comment id, not post id; only the new text is sent.
     */
    public void updatePostComment(int commentId,String pText, Callback<JSONObject> callback)
    {
        JSONObject params = new JSONObject();
        UtilJson.put( params, "text", pText);

        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().updatePostComment(
                    buildHeaders(true,tokenHeader),params,commentId
            ), new ValidationCallback<>(callback));
        });


    }

    public void deletePostComment(int commentId,Callback<JSONObject> callback)
    {
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().deletePostComment(
                    buildHeaders(true,tokenHeader),commentId
            ), new ValidationCallback<>(callback));
        });
    }

    /**
     * Subscribe uses POST on one path and unsubscribe uses DELETE on another, both addressed by
     * the int post id.
     */
    public void subscribePost(int pPostId,Callback<JSONObject> callback){
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().subscribePost(
                    buildHeaders(true,tokenHeader),pPostId
            ), new ValidationCallback<>(callback));
        });
    }

    public void unsubscribePost(int pPostId,Callback<JSONObject> callback){
        getTokenHeader(tokenHeader -> {
            loadData( getPostsAdapter().unsubscribePost(
                    buildHeaders(true,tokenHeader),pPostId
            ), new ValidationCallback<>(callback));
        });
    }




}
