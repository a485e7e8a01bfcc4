/*
 * Wraps the city endpoints: city detail, the question list and posting a new question. Each public
 * method gets token headers asynchronously through getTokenHeader, then builds the headers and
 * passes the call to loadData with the caller's callback wrapped in a ValidationCallback. The
 * methods return null, so results arrive only through the callback. The two question adapters are
 * built lazily, each with its own response converter that parses only bodies containing a "data"
 * key.
 */
package com.dallador.zlepseme_cesko.manager;

import com.dallador.zlepseme_cesko.city_info.questions.objects.Question;
import com.dallador.zlepseme_cesko.city_info.questions.objects.QuestionsResponse;
import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class ManagerCity extends ManagerBase<ManagerCity.Adapter> {
    private static ManagerCity sInstance = null;

    /**
     * Creates the shared instance on the first call, with a class-level lock around the creation.
     */
    public static ManagerCity getInstance() {
        if (sInstance == null) {
            synchronized (ManagerCity.class) {
                if (sInstance == null) sInstance = new ManagerCity();
            }
        }
        return sInstance;
    }
    
    /**
     * Built on first use by the getters below and cached afterwards.
     */
    private QuestionsAdapter questionsAdapter = null;
    private SingleQuestionAdapter singleQuestionAdapter = null;
    
    public ManagerCity() {
        this("https://api.munipolis.com/api/");
    }
    public ManagerCity(String baseUrl) {
        super(baseUrl);
    }

    @Override
    protected void onUrlUpdate(HttpUrl url) {
        super.onUrlUpdate(url);
    }

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        // The main adapter uses a JsonConverterFactory with no custom response converter.
        JsonConverterFactory factory = new JsonConverterFactory();
        builder.addConverterFactory(factory);
        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }

    public interface Adapter {
        @GET("city/{id}")
        Call<JSONObject> CityDetail(@HeaderMap Map<String, String> settings, @Path(value = "id", encoded = true) String cityId);
    }

    /**
     * Always returns null, because the call is made later inside the token-header callback.
     */
    public final Call<JSONObject> loadCityDetail(Callback<JSONObject> callback, String cityId) {
        getTokenHeader((settings) -> loadData(getAdapter().CityDetail(buildHeaders(true, settings), cityId), new ManagerBase.ValidationCallback<JSONObject>(callback)));
        return null;
    }
    
    //Metoda pre vyber questionsAdapter:
    protected final QuestionsAdapter getQuestionsAdapter() {
        // Built on the first call with the base URL current at that time, and reused afterwards.
        if (questionsAdapter == null) {
            JsonConverterFactory factory = new JsonConverterFactory();
            factory.setResponseConverter(QuestionsAdapter.QUESTIONS_RESPONSE_CONVERTER);
            questionsAdapter = buildAdapter(QuestionsAdapter.class, getUrl(), Collections.singletonList(factory));
        }
        return questionsAdapter;
    }

    protected final SingleQuestionAdapter getSingleQuestionAdapter() {
        if (singleQuestionAdapter == null) {
            JsonConverterFactory factory = new JsonConverterFactory();
            factory.setResponseConverter(SingleQuestionAdapter.QUESTION_RESPONSE_CONVERTER);
            singleQuestionAdapter = buildAdapter(SingleQuestionAdapter.class, getUrl(), Collections.singletonList(factory));
        }
        return singleQuestionAdapter;
    }

    public interface QuestionsAdapter {
        /**
         * Reads the whole body as a string. It returns a QuestionsResponse only when the top level
         * has "data". Malformed JSON is printed and yields null rather than an IOException.
         */
        Converter<ResponseBody, QuestionsResponse> QUESTIONS_RESPONSE_CONVERTER = new Converter<ResponseBody, QuestionsResponse>() {
            @Override
            public QuestionsResponse convert(ResponseBody value) throws IOException {
                String json = value.string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("data"))  {
                        return new QuestionsResponse(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        /**
         * Uses the same POST path as newQuestion; only the body decides between listing and
         * creating.
         */
        @POST("city/{id}/question")
        Call<QuestionsResponse> questionsList(@HeaderMap Map<String, String> settings, @Path(value = "id", encoded = true) String cityId, @Body JSONObject config);
    }
    
    public interface SingleQuestionAdapter {
        /**
         * Parses only the inner "data" object into a Question and returns null when that key is
         * missing or the JSON is malformed.
         */
        Converter<ResponseBody, Question> QUESTION_RESPONSE_CONVERTER = new Converter<ResponseBody, Question>() {
            @Override
            public Question convert(ResponseBody value) throws IOException {
                String json = value.string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("data"))  {
                        return new Question(UtilJson.getJSONObject(jsonObject, "data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        @POST("city/{id}/question")
        Call<Question> newQuestion(@HeaderMap Map<String, String> settings, @Path(value = "id", encoded = true) String cityId, @Body JSONObject config);
    }
    
    /**
     * With userId null, page 2 and perPage 20, the body is
     * {"include":["reply"],"page":2,"perPage":20,"order":["-repliedAt"],"filter":{"status":[1]}}.
     * With a userId, the order is "-date" and the filter is {"userId":id}. Always returns null.
     */
    public final Call<QuestionsResponse> loadQuestionsList(String cityId, String userId, int page, int perPage, Callback<QuestionsResponse> callback) {
        JSONObject body = new JSONObject();
        //V query tela požiadavky : include, page, perPage, order, filter.
        UtilJson.put(body, "include", new JSONArray(Arrays.asList("reply")));
        UtilJson.put(body, "page",page);
        UtilJson.put(body, "perPage",perPage);
        UtilJson.put(body, "order", new JSONArray(Arrays.asList(userId == null ? "-repliedAt" : "-date")));
        
        JSONObject filter = new JSONObject();
        if (userId != null) {
            UtilJson.put(filter, "userId", userId);
        } else {
            UtilJson.put(filter, "status", new JSONArray(Arrays.asList(1)));
        }
        UtilJson.put(body, "filter", filter);
        
        getTokenHeader((settings) -> loadData(getQuestionsAdapter().questionsList(buildHeaders(true, true, settings), cityId, body),new ManagerBase.ValidationCallback<>(callback)));
        return null;
    }
    
    /**
     * Posts a body of {"userId":..., "text":...} and always returns null; the created Question
     * arrives through the callback.
     */
    public final Call<Question> sendNewQuestion(String cityId, String userId, String text, Callback<Question> callback) {
        JSONObject body = new JSONObject();
        UtilJson.put(body, "userId",userId);
        UtilJson.put(body, "text",text);
        
        getTokenHeader((settings) -> loadData(getSingleQuestionAdapter().newQuestion(buildHeaders(true, settings), cityId, body),new ManagerBase.ValidationCallback<>(callback)));
        return null;
    }
    
}
