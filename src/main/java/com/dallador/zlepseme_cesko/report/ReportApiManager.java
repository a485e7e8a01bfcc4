/*
 * Builds GraphQL query and mutation text for issue reports by filling placeholders in string
 * templates, then posts that text as the form field query to the issues API through a Retrofit
 * service. Each public GraphQL method first substitutes its arguments into a template. It then
 * asks ApiManager for token headers and enqueues the call inside that header callback, wrapping
 * the caller's callback in ValidateCallback. One shared instance holds the Retrofit client and
 * service, and both exist only after prepareManager runs. File handling is split:
 * getUrlForUploadFiles requests a storage URL, uploadFile PUTs bytes to an absolute URL, and
 * createFile or the files list of createIssue refer to a file by name and relative_path.
 */
package com.dallador.zlepseme_cesko.report;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.IMApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.HelperIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.create.IssueCreateFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.IssueComment;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * Each request builds new text from the template fields with String.replace, which returns new
 * strings, so the templates stay unchanged between calls; mService and mRetrofit are the only
 * state shared by requests.
 */
public class ReportApiManager extends IMApiManager {

    /**
     * Base URL for every relative endpoint below; Retrofit requires the trailing slash so that
     * "graphql" and "vapor/signed-storage-url" resolve beneath it.
     */
    private final String REQUEST_API_URL = "https://issues-api.munipolis.com/";

    /**
     * Null until prepareManager runs; every request method dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private ReportApiService mService;
    private Retrofit mRetrofit;
    /**
     * Created lazily by getInstance and then reused by every caller.
     */
    private static ReportApiManager mInstance = null;

    /**
     * All GraphQL methods post to the same endpoint with a form field map holding query. They
     * differ only in the type Gson converts the response into, and sendReport and sendFile keep
     * the response as a raw JsonObject.
     */
    public interface ReportApiService
    {
        @FormUrlEncoded @POST("graphql")
        Call<Issue.GetIssue> getReport(
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, String> parameters );

        @FormUrlEncoded @POST("graphql")
        Call<Issue.IssueList> getAccountReports(
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, String> parameters );

        @FormUrlEncoded @POST("graphql")
        Call<Issue.IssueList> getAuthorReports(
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, String> parameters );

        @FormUrlEncoded @POST("graphql")
        Call<HelperIssueCategory> getReportCategory(
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, String> parameters );

        @FormUrlEncoded @POST("graphql")
        Call<JsonObject> sendReport(
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, String> parameters );

        @FormUrlEncoded @POST("graphql")
        Call<JsonObject> sendFile(
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, String> parameters );

        @FormUrlEncoded @POST("graphql")
        Call<IssueComment.CreateComment> createComment(
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, String> parameters );

        /**
         * Posts with no body; the caller supplies every header and reads the returned JSON to find
         * the upload target.
         */
        @POST("vapor/signed-storage-url")
        Call<JsonObject> gerUrlForUploadFiles(
                @HeaderMap Map<String, String> headers);

        @PUT
        Call<Void> uploadFile(@Url String url,
                                  @HeaderMap Map<String, String> headers,
                                  @Body RequestBody binaryFile);

    }

    /**
     * Creates the single instance on the first call and returns the same object afterwards;
     * prepareManager must still run before any request.
     */
    public static ReportApiManager getInstance()
    {
        if (mInstance == null)
            mInstance = new ReportApiManager();

        return mInstance;
    }

    /**
     * Builds the Retrofit client from the inherited builder after super.prepareManager(), and
     * registers Gson so responses map onto the call types. It assigns through mInstance rather
     * than this, so getInstance must have been called first or the assignment throws
     * NullPointerException.
     */
    @Override
    public void prepareManager(){
        super.prepareManager();
        mInstance.mRetrofit = builder.baseUrl(REQUEST_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mInstance.mService = mInstance.mRetrofit.create(ReportApiManager.ReportApiService.class);
    }

    /**
     * Headers for the storage PUT: the stored object is marked private and declared as JPEG,
     * whatever file is passed to uploadFile.
     */
    private Map<String, String> reportFileHeader(){
        Map<String, String> headerArguments = new HashMap<>();
        headerArguments.put("x-amz-acl", "private");
        headerArguments.put("Content-Type", "image/jpeg");
        return headerArguments;
    }

    /**
     * Category query filled by getReportCategory: {replaceId} takes the account id and {page} the
     * page number. Each page holds up to 100 categories, and paginatorInfo.hasMorePages tells the
     * caller whether another page exists.
     */
    private final String getCategory = "{ \n " +
                                 " accountIssueCategories(account_id: {replaceId}, first: 100, page: {page}) {\n" +
                                 "    paginatorInfo {\n" +
                                 "      count\n" +
                                 "      currentPage\n" +
                                 "      firstItem\n" +
                                 "      hasMorePages\n" +
                                 "      lastItem\n" +
                                 "      lastPage\n" +
                                 "      perPage\n" +
                                 "      total\n" +
                                 "    }\n" +
                                 "    data {\n" +
                                 "        id\n" +
                                 "        name\n" +
                                 "        location_requirement\n" +
                                 "        file_requirement\n" +
                                 "        is_anonymous_allowed\n" +
                                 "        issueCategoryGroup {\n" +
                                 "          id\n" +
                                 "          name\n" +
                                 "        }\n" +
                                 "      }\n" +
                                 "    }\n" +
                                 "}";

    // Multiline text is sent as a GraphQL block string
    private String multilineGraphqlSyntax(String str){
        // Example: "a\nb" becomes ""a\nb"". Because the templates already wrap the placeholder in
        // quotes, the sent text reads """a\nb""", a block string that may hold line breaks.
        // Single-line text stays an ordinary quoted string.
        if(str.contains("\n")){
            return "\"\"" + str + "\"\"";
        }
        return str;
    }

    /**
     * Issue-creation mutation. Quoted placeholders take text and unquoted ones take numbers or
     * booleans; the two gps lines are removed whole when a coordinate is absent.
     */
    private final String createIssue =            "  mutation {\n" +
                                                  "        createIssue(input: {\n" +
                                                  "                description: \"{description}\",\n" +
                                                  "                author_signature: \"{author_signature}\",\n" +
                                                  "                account_id: {account_id},\n" +
                                                  "                author_id: {author_id},\n" +
                                                  "                assignees: null,\n" +
                                                  "                is_anonymous: {is_anonymous},\n" +
                                                  "                gps_lat: \"{gps_lat}\",\n" +
                                                  "                gps_lng: \"{gps_lng}\",\n" +
                                                  "                issue_category_id: {issue_category_id},\n" +
                                                  "                files: [{files}]\n" +
                                                  "            }\n" +
                                                  "        )\n" +
                                                  "        {\n" +
                                                  "            id\n" +
                                                  "            description\n" +
                                                  "            account_id\n" +
                                                  "            author_id\n" +
                                                  "            internal_author_id\n" +
                                                  "            assignees\n" +
                                                  "            is_anonymous\n" +
                                                  "            is_private\n" +
                                                  "            gps_lat\n" +
                                                  "            gps_lng\n" +
                                                  "            issueCategory {id, name}\n" +
                                                  "        }\n" +
                                                  "    }";

    /**
     * Comment mutation; its arguments are separated by line breaks rather than commas, which
     * GraphQL accepts.
     */
    private final String createComment =            "mutation {\n" +
                                                    "          createComment(\n" +
                                                    "            author_id: {author_id}\n" +
                                                    "            author_signature: \"{author_signature}\"\n" +
                                                    "            issue_id: {issue_id}\n" +
                                                    "            text: \"{text}\"\n" +
                                                    "          ){\n" +
                                                    "              id\n" +
                                                    "              author_id\n" +
                                                    "              files {id}\n" +
                                                    "              internal_author_id\n" +
                                                    "              issue {id}\n" +
                                                    "              status_change\n" +
                                                    "              text\n" +
                                                    "              created_at\n" +
                                                    "              updated_at\n" +
                                                    "      }\n" +
                                                    "    }";

    /**
     * Fills createIssue. Callers pass text with straight double quotes already replaced, because a
     * remaining quote would end the string literal early.
     */
    private String createIssueReplace(String description,
                                      String author_signature,
                                      int account_id,
                                      int author_id,
                                      boolean isAnonymous,
                                      Double gps_lat,
                                      Double gps_lon,
                                      int issue_category_id,
                                      ArrayList<IssueCreateFile> files){

        // Only description gets the block-string wrapping; author_signature is inserted as it is,
        // so any line break in it stays inside an ordinary string.
        String parsedCreateIssue = ReportApiManager.this.createIssue
                .replace("{description}", multilineGraphqlSyntax(description) )
                .replace("{author_signature}", author_signature)
                .replace("{account_id}", String.valueOf(account_id))
                .replace("{author_id}", String.valueOf(author_id))
                .replace("{is_anonymous}", String.valueOf(isAnonymous))
                .replace("{issue_category_id}", String.valueOf(issue_category_id));

        // A null latitude removes the whole argument line including its trailing comma, so the
        // mutation omits gps_lat instead of sending "null" in quotes.
        if(gps_lat == null){
            parsedCreateIssue = parsedCreateIssue.replace("gps_lat: \"{gps_lat}\",", "");
        }else{
            parsedCreateIssue = parsedCreateIssue.replace("{gps_lat}", String.valueOf(gps_lat));
        }

        // Longitude is handled separately from latitude, so one coordinate can be sent without the
        // other.
        if(gps_lon == null){
            parsedCreateIssue = parsedCreateIssue.replace("gps_lng: \"{gps_lng}\",", "");
        }else{
            parsedCreateIssue = parsedCreateIssue.replace("{gps_lng}", String.valueOf(gps_lon));
        }


        // Joins the files into GraphQL input objects, with ", " before every entry except the
        // first. Two files with paths p1 and p2 give {name: "...", relative_path: "p1"}, {name:
        // "...", relative_path: "p2"}, and an empty list leaves files: [].
        String filesMap = "";
        for (int i = 0; i < files.size(); i++) {
            IssueCreateFile file = files.get(i);
            filesMap += ((i > 0) ? ", " : "")
                    + "{name: \""
                    + file.getFileName("file.jpg")
                    + "\", relative_path: \""
                    + file.relativePath + "\"}";
        }
        parsedCreateIssue = parsedCreateIssue.replace("{files}", filesMap);
        return parsedCreateIssue;
    }

    /**
     * Fills createFile. comment_id is optional, so the same mutation links a file either to the
     * issue alone or to a comment as well.
     */
    private String createFileReplace(String name,
                                     String relative_path,
                                     int issue_id,
                                     Integer comment_id){

        String parsedCreateFile =  ReportApiManager.this.createFile
                .replace("{name}", name)
                .replace("{relative_path}", relative_path)
                .replace("{issue_id}", String.valueOf(issue_id));

        // Removing the whole comment_id argument leaves only a blank line, so the mutation stays
        // well formed without it.
        if(comment_id==null){
            parsedCreateFile = parsedCreateFile.replace("comment_id: {comment_id}", "");
        }else{
            parsedCreateFile = parsedCreateFile.replace("{comment_id}", String.valueOf(comment_id));
        }

        return parsedCreateFile;
    }

    /**
     * Fills createComment; text gets the block-string wrapping for multiline input and
     * author_signature does not.
     */
    private String createCommentReplace(int author_id,
                                      int issue_id,
                                      String author_signature,
                                      String text){

        String parsedCreateComment =  ReportApiManager.this.createComment
                .replace("{author_id}", String.valueOf(author_id))
                .replace("{issue_id}", String.valueOf(issue_id))
                .replace("{author_signature}", author_signature)
                .replace("{text}", multilineGraphqlSyntax(text));

        return parsedCreateComment;
    }

    /**
     * File-registration mutation used by createFile; the response carries the stored file's id,
     * name, relative_path and url.
     */
    private final String createFile =               "       mutation {\n" +
                                                    "            createFile(\n" +
                                                    "                name: \"{name}\"\n" +
                                                    "                relative_path: \"{relative_path}\"\n" +
                                                    "                issue_id: {issue_id}\n" +
                                                    "                comment_id: {comment_id}\n" +
                                                    "              )\n" +
                                                    "            {\n" +
                                                    "                id\n" +
                                                    "                name\n" +
                                                    "                relative_path\n" +
                                                    "                url\n" +
                                                    "            }\n" +
                                                    "        }";

    /**
     * Single-issue query; {return_values} is replaced by getIssueReturnBody, so it selects the
     * same fields as the list queries.
     */
    private final String getIssue =                 "{\n" +
                                                    "      issue(id: {issueId}) {\n" +
                                                    "          {return_values}" +
                                                    "        }\n" +
                                                    "    }";

    /**
     * Public issue list used by getAccountReports. {filter} receives the comma-separated filter
     * objects, and each page holds up to 100 issues.
     */
    private final String getAccountIssues =         "{\n" +
                                                    "      publicIssues(\n" +
                                                    "        filter: [{filter}]\n" +
                                                    "        first: 100\n" +
                                                    "        page: {page}\n" +
                                                    "      ) {\n" +
                                                    "        paginatorInfo {\n" +
                                                    "          count\n" +
                                                    "          currentPage\n" +
                                                    "          firstItem\n" +
                                                    "          hasMorePages\n" +
                                                    "          lastItem\n" +
                                                    "          lastPage\n" +
                                                    "          perPage\n" +
                                                    "          total\n" +
                                                    "        }\n" +
                                                    "        data {\n" +
                                                    "          {return_values}" +
                                                    "        }\n" +
                                                    "      }\n" +
                                                    "    }";

    /**
     * Same shape as getAccountIssues but queries myIssues, so both lists parse into
     * Issue.IssueList.
     */
    private final String getMyIssues =              "{\n" +
                                                    "      myIssues(\n" +
                                                    "        filter: [{filter}]\n" +
                                                    "        first: 100\n" +
                                                    "        page: {page}\n" +
                                                    "      ) {\n" +
                                                    "        paginatorInfo {\n" +
                                                    "          count\n" +
                                                    "          currentPage\n" +
                                                    "          firstItem\n" +
                                                    "          hasMorePages\n" +
                                                    "          lastItem\n" +
                                                    "          lastPage\n" +
                                                    "          perPage\n" +
                                                    "          total\n" +
                                                    "        }\n" +
                                                    "        data {\n" +
                                                    "          {return_values}" +
                                                    "        }\n" +
                                                    "      }\n" +
                                                    "    }";

    /**
     * One filter object, filled in the order field, value, operator; several objects are joined
     * with commas. value is always quoted, so numbers and booleans are sent as strings such as "5"
     * or "false".
     */
    private final String getFilterIssue =           "{\n" +
                                                    "      field: \"{field}\",\n" +
                                                    "      operator: {operator},\n" +
                                                    "      value: \"{value}\"\n" +
                                                    "    }";

    /**
     * Always emits an account_id filter and a status filter, and adds a category filter only when
     * category_val has entries. Example: account 5 with statuses a and b gives account_id eq "5"
     * and status in "a,b", while a single status uses eq. An empty status_val still produces a
     * status filter, with operator in and an empty value.
     */
    private String getFilter(int account_id,
                             List<String> status_val,
                             List<String> category_val){

        String filtering = getFilterIssue.replace("{field}","account_id").replace("{value}", account_id+"").replace("{operator}", "eq");
        filtering+=(",");
        filtering += getFilterIssue.replace("{field}","status").replace("{value}", TextUtils.join(",", status_val)).replace("{operator}", (status_val.size()==1)? "eq":"in");
        if(!category_val.isEmpty()){
            filtering+=(",");
            filtering += getFilterIssue.replace("{field}","issue_category_id").replace("{value}", TextUtils.join(",", category_val)).replace("{operator}", (category_val.size()==1)? "eq":"in");
        }

        return filtering;
    }

    /**
     * Fields selected for every issue in getIssue and in both list queries, including comments and
     * files with their urls; changing it changes what Issue parsing receives everywhere.
     */
    private String getIssueReturnBody =                 "          id\n" +
                                                        "          description\n" +
                                                        "          author_signature\n" +
                                                        "          issueCategory {\n" +
                                                        "            id\n" +
                                                        "            name\n" +
                                                        "            account_id\n" +
                                                        "          }\n" +
                                                        "          account_id\n" +
                                                        "          author_id\n" +
                                                        "          internal_author_id\n" +
                                                        "          assignees\n" +
                                                        "          is_anonymous\n" +
                                                        "          is_private\n" +
                                                        "          gps_lat\n" +
                                                        "          gps_lng\n" +
                                                        "          comments {id, text, author_signature, status_change, author_id, internal_author_id, created_at, files {id, url}}\n" +
                                                        "          files {id, name, relative_path, url}\n" +
                                                        "          status\n" +
                                                        "          created_at\n" +
                                                        "          created_at\n";

    // Compares errors[0].extensions.code of a GraphQL response with the given code
    private <T> boolean checkErrorResponseCode(Response<T> response, int errorCode){
        Integer eC = null;
        // Only a parsed success body is checked; a null body, as Retrofit gives for a non-2xx
        // status, yields false.
        if(response.body() != null){
            try {
                // The JsonObject is turned back into text and reparsed with org.json; each
                // lookup's result is null-checked before going deeper.
                JSONArray rawJson = UtilJson.getJSONArray(new JSONObject(response.body().toString()), "errors");
                // Only the first error in the array is examined.
                if(rawJson != null && rawJson.length() > 0) {
                    JSONObject jsonError = UtilJson.getJSONObject(rawJson.getJSONObject(0),"extensions");
                    if (jsonError != null){
                        eC = UtilJson.getInteger(jsonError, "code", null);
                    }
                }
            } catch (JSONException e) {
                // A parse failure is logged and counts as no matching code.
                e.printStackTrace();
            }
        }
        // Example: errors[0].extensions.code 429 with errorCode 429 gives true; any other code, or
        // no code at all, gives false.
        return eC != null && eC.intValue() == errorCode;
    }


    public void getReportCategory(int account_id, int page, Callback<HelperIssueCategory> callback)
    {
        // Example: account 7 and page 2 produce accountIssueCategories(account_id: 7, first: 100,
        // page: 2).
        final String parsedGetLink = getCategory.replace("{replaceId}", String.valueOf(account_id)).replace("{page}", String.valueOf(page));

        Map<String, String> mParams = new HashMap<>();
        mParams.put("query", parsedGetLink );

        // The request is built and enqueued only once ApiManager hands over the headers, so it is
        // never sent without them.
        ApiManager.getInstance().getTokenHeader(headers ->
                mService.getReportCategory(headers, mParams).enqueue(new ValidateCallback<>(callback)));
    }

    /**
     * Loads one issue by id with the full getIssueReturnBody field set.
     */
    public void getReport(int issue_id, Callback<Issue.GetIssue> callback)
    {
        final String parsedGetLink = getIssue.replace("{issueId}", String.valueOf(issue_id)).replace("{return_values}", getIssueReturnBody);

        Map<String, String> mParams = new HashMap<>();
        mParams.put("query", parsedGetLink );

        ApiManager.getInstance().getTokenHeader(headers ->
                mService.getReport(headers, mParams).enqueue(new ValidateCallback<>(callback)));
    }

    /**
     * Lists an account's public issues, filtered by status group and by category. solved maps to
     * SOLVED and DELEGATED, and not_solved maps to IN_PROGRESS; NEW and CANCELED are never
     * requested here, unlike in getAuthorReports.
     */
    public void getAccountReports(int account_id,
                                  boolean solved,
                                  boolean not_solved,
                                  List<String> categorys,
                                  int page,
                                  Callback<Issue.IssueList> callback)
    {
        // return body
        final String parsedGetLink = getAccountIssues.replace("{return_values}", getIssueReturnBody);

        // filtering
        List<String> status_val;

        // With both flags true, all three statuses are sent with operator in; with both false, the
        // status value is empty.
        status_val = new ArrayList<String>();
        if(solved) {
            status_val.add(IssueStatus.SOLVED.getValue());
            status_val.add(IssueStatus.DELEGATED.getValue());
        }
        if(not_solved) {
            status_val.add(IssueStatus.IN_PROGRESS.getValue());
        }

        // getFilter supplies the account, status and optional category conditions, and this method
        // appends its own condition after a comma.
        String parsedFilter = getFilter(account_id, status_val, categorys);

        // only public posts
        parsedFilter+=(",");
        // Adds is_private eq "false" so only public issues are listed.
        parsedFilter += getFilterIssue.replace("{field}","is_private").replace("{value}", false+"").replace("{operator}", "eq");

        // replaces
        String forkedGetLink = parsedGetLink
                .replace("{filter}", parsedFilter)
                .replace("{page}", String.valueOf(page));

        Map<String, String> mParams = new HashMap<>();
        mParams.put("query", forkedGetLink );

        ApiManager.getInstance().getTokenHeader(headers ->
                mService.getAccountReports(headers, mParams).enqueue(new ValidateCallback<>(callback)));
    }

    /**
     * Lists issues through myIssues with wider status groups than getAccountReports: solved also
     * adds CANCELED and not_solved also adds NEW. No is_private filter is added, so private issues
     * can appear.
     */
    public void getAuthorReports(int account_id,
                                 int author_id,
                                 boolean solved,
                                 boolean not_solved,
                                 List<String> categorys,
                                 int page,
                                 Callback<Issue.IssueList> callback)
    {
        // return body
        final String parsedGetLink = getMyIssues.replace("{return_values}", getIssueReturnBody);

        // filtering
        List<String> status_val;

        status_val = new ArrayList<String>();
        if(solved) {
            status_val.add(IssueStatus.SOLVED.getValue());
            status_val.add(IssueStatus.DELEGATED.getValue());
            status_val.add(IssueStatus.CANCELED.getValue());
        }
        if(not_solved){
            status_val.add(IssueStatus.IN_PROGRESS.getValue());
            status_val.add(IssueStatus.NEW.getValue());
        }

        String parsedFilter = getFilter(account_id, status_val, categorys);

        // add author id
        parsedFilter+=(",");
        // Restricts the list to author_id, appended after getFilter's conditions in the same way
        // getAccountReports appends is_private.
        parsedFilter += getFilterIssue.replace("{field}","author_id").replace("{value}", author_id+"").replace("{operator}", "eq");

        // replace
        String forkedGetLink = parsedGetLink
                .replace("{filter}", parsedFilter)
                .replace("{page}", String.valueOf(page));

        Map<String, String> mParams = new HashMap<>();
        mParams.put("query", forkedGetLink );

        ApiManager.getInstance().getTokenHeader(headers ->
                mService.getAuthorReports(headers, mParams).enqueue(new ValidateCallback<>(callback)));
    }

    /**
     * Creates an issue. files carry only name and relative_path, never file bytes. A 429 error
     * code in the response body goes to onError instead of callback.
     */
    public void sendReport(String description,
                           String author_signature,
                           int account_id,
                           int author_id,
                           boolean isAnonymous,
                           Double gps_lat,
                           Double gps_lon,
                           int issue_category_id,
                           ArrayList<IssueCreateFile> files,
                           Callback<JsonObject> callback,
                           Runnable onError)
    {
        // Straight double quotes become U+201D so user text cannot end the quoted GraphQL string.
        String parsedDescri = description.replace("\"","\u201d");
        String parsedSignature = author_signature.replace("\"","\u201d");

        // Quotes are replaced before createIssueReplace adds the block-string quotes, so the
        // quotes it adds are kept.
        final String parsedCreateIssue = createIssueReplace(parsedDescri,
                                                            parsedSignature,
                                                            account_id,
                                                            author_id,
                                                            isAnonymous,
                                                            gps_lat,
                                                            gps_lon,
                                                            issue_category_id,
                                                            files);
        Map<String, String> mParams = new HashMap<>();
        mParams.put("query", parsedCreateIssue );

        // The anonymous callback sits inside ValidateCallback, so it sees only what
        // ValidateCallback passes on, and each response it receives goes to exactly one of onError
        // or callback.
        ApiManager.getInstance().getTokenHeader(headers ->
                mService.sendReport(headers, mParams).enqueue(new ValidateCallback<>(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // 429: too many requests
                        if(checkErrorResponseCode(response, 429)){
                            // onError receives no response, so for a 429 the caller's callback is
                            // not called at all.
                            onError.run();
                        }else{
                            callback.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Transport failures always go to callback, never to onError.
                        callback.onFailure(call, t);
                    }
                })));
    }

    /**
     * Adds a comment to an issue; unlike sendReport it has no 429 handling, so every response
     * reaches callback.
     */
    public void createComment(int author_id,
                              int issue_id,
                              String author_signature,
                              String text,
                              Callback<IssueComment.CreateComment> callback)
    {
        // Same quote replacement as sendReport, done before createCommentReplace adds the
        // block-string quotes so those quotes survive.
        String parsedText = text.replace("\"","\u201d");
        String parsedSignature = author_signature.replace("\"","\u201d");
        String parsedCreateComment = createCommentReplace(author_id, issue_id, parsedSignature, parsedText);

        final String parsedGetLink = parsedCreateComment;

        Map<String, String> mParams = new HashMap<>();
        mParams.put("query", parsedGetLink );

        ApiManager.getInstance().getTokenHeader(headers ->
                mService.createComment(headers, mParams).enqueue(new ValidateCallback<>(callback)));
    }


    // ********* upload files

    public void createFile(String name,
                           String relative_path,
                           int issue_id,
                           Integer comment_id,
                           Callback<JsonObject> callback)
    {
        // Registers a stored file with an issue and optionally with a comment. name and
        // relative_path go in without quote replacement, so they must not contain straight double
        // quotes.
        final String parsedCreateFile = createFileReplace(name,
                                                          relative_path,
                                                          issue_id,
                                                          comment_id);

        final String parsedGetLink = parsedCreateFile;

        Map<String, String> mParams = new HashMap<>();
        mParams.put("query", parsedGetLink );

        // Uses the sendFile endpoint, which keeps the raw JsonObject, so the caller reads the
        // created file's fields from it.
        ApiManager.getInstance().getTokenHeader(headers ->
                mService.sendFile(headers, mParams).enqueue(new ValidateCallback<>(callback)));
    }

    /**
     * Unlike the GraphQL methods, it does not fetch token headers; the caller passes the header
     * map. The Call is returned so the caller can cancel it.
     */
    public Call<JsonObject> getUrlForUploadFiles(Callback<JsonObject> callback, Map<String, String> header){
        Call<JsonObject> call = mService.gerUrlForUploadFiles(header);
        call.enqueue(new ValidateCallback<>(callback));
        return call;
    }

    /**
     * PUTs the file to the given absolute URL with the private ACL and JPEG headers. The
     * RequestBody reads the file only when the request is written, so the file must still exist at
     * that moment.
     */
    public  Call<Void> uploadFile(File inputFile, String url, Callback<Void> callback){
        Call<Void> call = mService.uploadFile(url,
                                              reportFileHeader(),
                                              RequestBody.create(MediaType.parse("multipart/form-data"), inputFile));
        // Returned, as in getUrlForUploadFiles, so an upload can be cancelled; the outcome still
        // arrives through callback.
        call.enqueue(new ValidateCallback<>(callback));
        return call;
    }



}
