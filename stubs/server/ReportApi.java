/*
 * Stand-in for the app's servers, written for this project (see StandInServer): issue reports.
 * The older photo reports (service categories, photo upload, sending; they land on the reports
 * map), the reports map and a user's reports, and the issue management GraphQL API (categories,
 * public and own issues, one issue, creating issues, comments and files; signed upload URLs).
 * The GraphQL side parses the query text the app sends (one field, its arguments) and answers
 * with the whole object, of which the app reads what it asked for.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.StandInServer.HOUR;
import static server.StandInServer.HttpError;
import static server.StandInServer.Req;
import static server.StandInServer.a;
import static server.StandInServer.arr;
import static server.StandInServer.bool;
import static server.StandInServer.date;
import static server.StandInServer.dbl;
import static server.StandInServer.distanceMetres;
import static server.StandInServer.has;
import static server.StandInServer.integer;
import static server.StandInServer.ints;
import static server.StandInServer.o;
import static server.StandInServer.obj;
import static server.StandInServer.seededTime;
import static server.StandInServer.str;
import static server.StandInServer.strs;

class ReportApi {

    private final StandInServer s;
    /** Reports of the older map (zmapujto), seeded and from sent photo reports. */
    private final Map<Integer, JsonObject> mapReports = new LinkedHashMap<>();
    /** Photo report files by id (PUT file). */
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<JsonObject> categories = new ArrayList<>();
    final Map<Integer, JsonObject> issues = new LinkedHashMap<>();

    ReportApi(StandInServer server) {
        this.s = server;
        long now = System.currentTimeMillis();
        for (JsonElement e : arr(server.seed, "mapReports")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("createdAt", date(seededTime(r, now)));
            r.remove("ageHours");
            mapReports.put(r.get("id").getAsInt(), r);
        }
        for (JsonElement e : arr(server.seed, "issueCategories")) {
            categories.add(e.getAsJsonObject());
        }
        for (JsonElement e : arr(server.seed, "issues")) {
            JsonObject seedIssue = e.getAsJsonObject();
            JsonObject issue = newIssue(seedIssue.get("account_id").getAsInt(), integer(seedIssue, "issue_category_id", 0),
                    str(seedIssue, "description", ""), str(seedIssue, "author_signature", ""), integer(seedIssue, "author_id", 0),
                    false, str(seedIssue, "gps_lat", null), str(seedIssue, "gps_lng", null), seededTime(seedIssue, now));
            issue.addProperty("status", str(seedIssue, "status", "new"));
            issue.addProperty("is_private", bool(seedIssue, "is_private", false));
            for (JsonElement f : arr(seedIssue, "images")) {
                issue.getAsJsonArray("files").add(o("id", s.nextId(), "name", f.getAsString() + ".png", "relative_path", "img/" + f.getAsString(),
                        "url", "{origin}/img/" + f.getAsString() + ".png"));
            }
            for (JsonElement c : arr(seedIssue, "comments")) {
                JsonObject sc = c.getAsJsonObject();
                JsonObject comment = newComment(issue, integer(sc, "author_id", 0), str(sc, "author_signature", ""), str(sc, "text", ""), seededTime(sc, now));
                comment.add("status_change", sc.get("status_change"));
                comment.add("internal_author_id", sc.get("internal_author_id"));
                for (JsonElement f : arr(sc, "images")) {
                    comment.getAsJsonArray("files").add(o("id", s.nextId(), "name", f.getAsString() + ".png", "relative_path", "img/" + f.getAsString(),
                            "url", "{origin}/img/" + f.getAsString() + ".png"));
                }
            }
        }
    }

    void routes() {
        // city-portal host (api.city-portal.example/api/)
        s.route("POST", "/api/zmapujto", this::mapReports);
        s.route("GET", "/api/user/(\\d+)/zmapujto", this::userMapReports);
        // photo-reports host (api.photo-reports.example/api-v2/)
        s.route("GET", "/api-v2/services", this::services);
        s.route("PUT", "/api-v2/file", this::putPhoto);
        s.route("GET", "/api-v2/file/([A-Za-z0-9_-]+)", this::getPhoto);
        s.route("POST", "/api-v2/reports", this::postPhotoReport);
        // issues host (issues-api.munipolis.com/)
        s.route("POST", "/graphql", this::graphql);
        s.route("POST", "/vapor/signed-storage-url", r -> s.signedUpload(r));
    }

    // ---------------------------------------------------------------------------------------------
    // Reports map

    private Object mapReports(Req r) {
        JsonObject body = r.json();
        JsonObject filter = obj(body, "filter") != null ? obj(body, "filter") : new JsonObject();
        List<String> statuses = strs(filter, "status");
        List<String> categoryCodes = strs(filter, "category");
        Integer cityId = integer(filter, "cityId");
        Double lat = dbl(filter, "gpsLatitude");
        Double lng = dbl(filter, "gpsLongitude");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject report : mapReports.values()) {
            if (statuses != null && !statuses.isEmpty() && !statuses.contains(str(report, "status", ""))) continue;
            // the filter names report kinds (zmapujto, animalDetective, ...); "category" is the service
            if (categoryCodes != null && !categoryCodes.isEmpty() && !categoryCodes.contains(str(report, "type", "zmapujto"))) continue;
            if (cityId != null && integer(report, "cityId", -1) != cityId) continue;
            found.add(report);
        }
        if (lat != null && lng != null) {
            found.sort((x, y) -> Double.compare(distanceMetres(lat, lng, dbl(x, "gpsLatitude"), dbl(x, "gpsLongitude")),
                    distanceMetres(lat, lng, dbl(y, "gpsLatitude"), dbl(y, "gpsLongitude"))));
        } else {
            found.sort((x, y) -> str(y, "createdAt", "").compareTo(str(x, "createdAt", "")));
        }
        int pageNo = integer(body, "page", 1);
        int perPage = Math.max(1, integer(body, "perPage", 20));
        List<JsonObject> items = StandInServer.page(found, pageNo, perPage);
        return o("data", a(items), "meta", StandInServer.pagination(found.size(), items.size(), perPage, pageNo));
    }

    private Object userMapReports(Req r) {
        int userId = r.groupInt(1);
        List<JsonObject> found = new ArrayList<>();
        UserApi.User user = s.users.user(userId);
        for (JsonObject report : mapReports.values()) {
            String id = report.get("id").getAsString();
            if (integer(report, "userId", -1) == userId || (user != null && user.reports.contains(id))) found.add(report);
        }
        found.sort((x, y) -> str(y, "createdAt", "").compareTo(str(x, "createdAt", "")));
        return o("data", a(found));
    }

    // ---------------------------------------------------------------------------------------------
    // Photo reports

    private JsonObject servicesSeed() {
        JsonObject services = obj(s.seed, "photoServices");
        return services != null ? services : o("groups", new JsonArray(), "extra", new JsonArray());
    }

    private Object services(Req r) {
        Double lat = r.q("lat") != null ? Double.valueOf(r.q("lat")) : null;
        Double lng = r.q("long") != null ? Double.valueOf(r.q("long")) : null;
        JsonObject seed = servicesSeed();
        JsonArray groups = new JsonArray();
        for (JsonElement e : arr(seed, "groups")) {
            JsonObject group = e.getAsJsonObject();
            // A group bound to an area ("near": [lat, lng, radius m]) is offered only inside it.
            JsonArray near = arr(group, "near");
            if (near.size() == 3 && lat != null && lng != null
                    && distanceMetres(lat, lng, near.get(0).getAsDouble(), near.get(1).getAsDouble()) > near.get(2).getAsDouble()) {
                continue;
            }
            JsonObject copy = group.deepCopy();
            copy.remove("near");
            groups.add(copy);
        }
        return o("groups", groups, "extra", arr(seed, "extra"));
    }

    private JsonObject service(String code) {
        for (JsonElement g : arr(servicesSeed(), "groups")) {
            for (JsonElement sv : arr(g.getAsJsonObject(), "services")) {
                if (code.equals(str(sv.getAsJsonObject(), "code", null))) return sv.getAsJsonObject();
            }
        }
        return null;
    }

    private Object putPhoto(Req r) {
        if (r.body.length == 0) throw new HttpError(422, "empty file");
        String id = String.valueOf(s.nextId());
        photos.put(id, r.body);
        return o("id", id, "size", r.body.length);
    }

    private Object getPhoto(Req r) {
        byte[] data = photos.get(r.group(1));
        if (data == null) throw new HttpError(404, "no file " + r.group(1));
        return new StandInServer.Res(200, "image/jpeg", data);
    }

    private Object postPhotoReport(Req r) {
        JsonObject body = r.json();
        String code = StandInServer.required(body, "service_code");
        JsonObject service = service(code);
        if (service == null) throw new HttpError(422, "unknown service_code " + code);
        Double lat = dbl(body, "lat");
        Double lng = dbl(body, "long");
        if (lat == null || lng == null) throw new HttpError(422, "'lat' and 'long' are required");
        JsonObject attributes = obj(body, "attributes") != null ? obj(body, "attributes") : new JsonObject();
        StringBuilder comment = new StringBuilder();
        for (JsonElement ae : arr(service, "attributes")) {
            JsonObject attribute = ae.getAsJsonObject();
            String attrCode = str(attribute, "code", "");
            JsonElement value = attributes.get(attrCode);
            boolean empty = value == null || value.isJsonNull() || (value.isJsonArray() && value.getAsJsonArray().size() == 0)
                    || (value.isJsonPrimitive() && value.getAsString().trim().isEmpty());
            if (bool(attribute, "required", false) && empty) {
                throw new HttpError(422, "attribute " + attrCode + " is required");
            }
            if (!empty && "text".equals(str(attribute, "datatype", ""))) {
                if (comment.length() > 0) comment.append('\n');
                comment.append(value.getAsString().trim());
            }
        }
        List<String> photoIds = strs(body, "photos");
        String image = null;
        if (photoIds != null) {
            for (String id : photoIds) {
                if (!photos.containsKey(id)) throw new HttpError(422, "no uploaded photo " + id);
            }
            if (!photoIds.isEmpty()) image = r.origin + "/api-v2/file/" + photoIds.get(0);
        }
        int id = s.nextId();
        Integer cityId = nearestCity(lat, lng);
        JsonObject report = o("id", id, "title", str(service, "name", code), "comment", comment.toString(),
                "gpsLatitude", lat, "gpsLongitude", lng, "category", code, "status", "announced",
                "imagePath", image, "iconPath", "{origin}/img/type-zmapujto.png", "mapIconPath", "{origin}/img/pin-announced.png",
                "place", cityId != null ? str(s.core.cities.get(cityId), "name", null) : null,
                "createdAt", date(System.currentTimeMillis()), "respondUrl", null, "cityId", cityId,
                "name", str(body, "name", ""), "email", str(body, "email", ""), "phone", str(body, "phone", ""),
                "photos", photoIds == null ? new JsonArray() : a(photoIds));
        mapReports.put(id, report);
        return o("id", id, "status", "announced");
    }

    private Integer nearestCity(double lat, double lng) {
        Integer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject city : s.core.cities.values()) {
            JsonArray gps = arr(city, "gps");
            if (city.get("id").getAsInt() == 1 || gps.size() != 2) continue;
            double d = distanceMetres(lat, lng, gps.get(0).getAsDouble(), gps.get(1).getAsDouble());
            if (d < bestDistance) {
                bestDistance = d;
                best = city.get("id").getAsInt();
            }
        }
        return bestDistance < 30000 ? best : null;
    }

    boolean mapReportExists(String id) {
        try {
            return mapReports.containsKey(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Issue management (GraphQL)

    private JsonObject newIssue(int accountId, int categoryId, String description, String signature, int authorId,
                                boolean anonymous, String lat, String lng, long created) {
        JsonObject category = category(accountId, categoryId);
        JsonObject issue = o("id", s.nextId(), "description", description, "author_signature", anonymous ? null : signature,
                "issueCategory", o("id", categoryId, "name", category != null ? str(category, "name", "") : "", "account_id", accountId),
                "account_id", accountId, "author_id", authorId, "internal_author_id", null, "assignees", new JsonArray(),
                "is_anonymous", anonymous, "is_private", false, "gps_lat", lat, "gps_lng", lng,
                "comments", new JsonArray(), "files", new JsonArray(), "status", "new", "created_at", date(created));
        issues.put(issue.get("id").getAsInt(), issue);
        return issue;
    }

    private JsonObject newComment(JsonObject issue, int authorId, String signature, String text, long created) {
        JsonObject comment = o("id", s.nextId(), "text", text, "author_signature", signature, "status_change", null,
                "author_id", authorId, "internal_author_id", null, "created_at", date(created), "updated_at", date(created),
                "files", new JsonArray(), "issue", o("id", issue.get("id")), "account_id", issue.get("account_id"));
        issue.getAsJsonArray("comments").add(comment);
        return comment;
    }

    private JsonObject category(int accountId, int categoryId) {
        for (JsonObject c : categories) {
            if (c.get("id").getAsInt() == categoryId && c.get("account_id").getAsInt() == accountId) return c;
        }
        return null;
    }

    private Object graphql(Req r) {
        String query = r.form().get("query");
        if (query == null) {
            JsonObject body = r.json();
            // Only the query text is read. A "variables" member of the JSON body is ignored, and
            // the parser below accepts no variable definitions or $ references, so a query that
            // relies on GraphQL variables fails here, where a GraphQL server would substitute
            // them.
            query = str(body, "query", null);
        }
        if (query == null) throw new HttpError(400, "a 'query' is required");
        r.requirePrincipal();
        Gql.Field field;
        try {
            field = Gql.parse(query);
        } catch (IllegalArgumentException e) {
            // A parse failure still comes back with "data": null beside the error, while the
            // GraphQL spec leaves the data entry out for errors raised before execution begins.
            return errors(e.getMessage(), 400);
        }
        try {
            Object result = operation(field, r);
            // Only the first root field of the operation is executed and named under data. A
            // GraphQL server resolves every root field in the operation and returns only the
            // subfields that were selected.
            return result instanceof JsonObject && has((JsonObject) result, "errors") ? result : o("data", o(field.name, result));
        } catch (HttpError e) {
            return errors(e.getMessage(), e.status);
        }
    }

    private static JsonObject errors(String message, int code) {
        return o("data", null, "errors", a(Arrays.asList(o("message", message, "extensions", o("code", code, "category", "graphql")))));
    }

    private Object operation(Gql.Field f, Req r) {
        Map<String, JsonElement> args = f.args;
        switch (f.name) {
            case "accountIssueCategories": {
                int accountId = argInt(args, "account_id");
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject c : categories) {
                    if (c.get("account_id").getAsInt() != accountId) continue;
                    JsonObject out = c.deepCopy();
                    JsonObject group = obj(c, "group");
                    out.remove("group");
                    out.add("issueCategoryGroup", group);
                    found.add(out);
                }
                return paginated(found, args);
            }
            case "issue": {
                JsonObject issue = issues.get(argInt(args, "id"));
                if (issue == null) throw new HttpError(404, "no issue " + args.get("id"));
                return issue;
            }
            case "publicIssues":
            case "myIssues": {
                List<JsonObject> found = new ArrayList<>();
                JsonArray filters = args.containsKey("filter") && args.get("filter").isJsonArray() ? args.get("filter").getAsJsonArray() : new JsonArray();
                for (JsonObject issue : issues.values()) {
                    if ("publicIssues".equals(f.name) && issue.get("is_private").getAsBoolean()) continue;
                    if (matches(issue, filters)) found.add(issue);
                }
                found.sort((x, y) -> y.get("created_at").getAsString().compareTo(x.get("created_at").getAsString()));
                return paginated(found, args);
            }
            case "createIssue": {
                JsonObject input = args.get("input") != null && args.get("input").isJsonObject() ? args.get("input").getAsJsonObject() : null;
                if (input == null) throw new HttpError(422, "input is required");
                int accountId = integer(input, "account_id", -1);
                int categoryId = integer(input, "issue_category_id", -1);
                JsonObject category = category(accountId, categoryId);
                if (category == null) throw new HttpError(422, "issue_category_id " + categoryId + " is no category of account " + accountId);
                String description = str(input, "description", "").trim();
                if (description.isEmpty()) throw new HttpError(422, "description is required");
                int authorId = integer(input, "author_id", 0);
                if (recentIssues(authorId) >= 10) throw new HttpError(429, "too many issues, try again later");
                String lat = str(input, "gps_lat", null);
                String lng = str(input, "gps_lng", null);
                if ("required".equals(str(category, "location_requirement", "")) && (lat == null || lng == null)) {
                    throw new HttpError(422, "this category needs a location");
                }
                JsonObject issue = newIssue(accountId, categoryId, description, str(input, "author_signature", ""), authorId,
                        bool(input, "is_anonymous", false), lat, lng, System.currentTimeMillis());
                for (JsonElement fe : arr(input, "files")) {
                    JsonObject file = fe.getAsJsonObject();
                    issue.getAsJsonArray("files").add(fileJson(str(file, "name", "file.jpg"), str(file, "relative_path", ""), r));
                }
                if ("required".equals(str(category, "file_requirement", "")) && issue.getAsJsonArray("files").size() == 0) {
                    issues.remove(issue.get("id").getAsInt());
                    throw new HttpError(422, "this category needs a photo");
                }
                return issue;
            }
            case "createComment": {
                JsonObject issue = issues.get(argInt(args, "issue_id"));
                if (issue == null) throw new HttpError(404, "no issue " + args.get("issue_id"));
                String text = args.containsKey("text") ? args.get("text").getAsString().trim() : "";
                if (text.isEmpty()) throw new HttpError(422, "text is required");
                int authorId = argInt(args, "author_id");
                JsonObject comment = newComment(issue, authorId, args.containsKey("author_signature") ? args.get("author_signature").getAsString() : "",
                        text, System.currentTimeMillis());
                UserApi.User issueAuthor = s.users.byCmId(issue.get("author_id").getAsInt());
                if (issueAuthor != null && issue.get("author_id").getAsInt() != authorId) {
                    s.users.notify(issueAuthor.id, "Nový komentář k hlášení", text, o("issueId", issue.get("id")));
                }
                return comment;
            }
            case "createFile": {
                JsonObject issue = issues.get(argInt(args, "issue_id"));
                if (issue == null) throw new HttpError(404, "no issue " + args.get("issue_id"));
                JsonObject file = fileJson(args.containsKey("name") ? args.get("name").getAsString() : "file.jpg",
                        args.containsKey("relative_path") ? args.get("relative_path").getAsString() : "", r);
                JsonArray target = issue.getAsJsonArray("files");
                if (args.containsKey("comment_id") && !args.get("comment_id").isJsonNull()) {
                    int commentId = argInt(args, "comment_id");
                    target = null;
                    for (JsonElement c : issue.getAsJsonArray("comments")) {
                        if (c.getAsJsonObject().get("id").getAsInt() == commentId) target = c.getAsJsonObject().getAsJsonArray("files");
                    }
                    if (target == null) throw new HttpError(404, "no comment " + commentId + " on issue " + issue.get("id"));
                }
                target.add(file);
                return file;
            }
            default:
                throw new HttpError(400, "unknown field " + f.name);
        }
    }

    private JsonObject fileJson(String name, String relativePath, Req r) {
        return o("id", s.nextId(), "name", name, "relative_path", relativePath, "url", r.origin + "/storage/" + relativePath);
    }

    private int recentIssues(int authorId) {
        int count = 0;
        String since = date(System.currentTimeMillis() - HOUR);
        for (JsonObject issue : issues.values()) {
            if (issue.get("author_id").getAsInt() == authorId && issue.get("created_at").getAsString().compareTo(since) > 0) count++;
        }
        return count;
    }

    /** filter: [{field, operator: eq | in, value: "a,b"}], all must hold. */
    private static boolean matches(JsonObject issue, JsonArray filters) {
        for (JsonElement fe : filters) {
            JsonObject filter = fe.getAsJsonObject();
            String field = str(filter, "field", "");
            String value = str(filter, "value", "");
            JsonElement actual = "issue_category_id".equals(field) ? issue.getAsJsonObject("issueCategory").get("id") : issue.get(field);
            String have = actual == null || actual.isJsonNull() ? "" : actual.getAsString();
            List<String> wanted = "in".equals(str(filter, "operator", "eq")) ? Arrays.asList(value.split(",")) : Arrays.asList(value);
            if (!wanted.contains(have)) return false;
        }
        return true;
    }

    private static int argInt(Map<String, JsonElement> args, String name) {
        JsonElement e = args.get(name);
        if (e == null || e.isJsonNull()) throw new HttpError(422, name + " is required");
        try {
            return (int) Double.parseDouble(e.getAsString());
        } catch (NumberFormatException ex) {
            throw new HttpError(422, name + " must be a number");
        }
    }

    private static JsonObject paginated(List<JsonObject> all, Map<String, JsonElement> args) {
        int first = args.containsKey("first") ? argInt(args, "first") : 100;
        int pageNo = args.containsKey("page") ? Math.max(1, argInt(args, "page")) : 1;
        List<JsonObject> items = StandInServer.page(all, pageNo, first);
        int lastPage = Math.max(1, (all.size() + first - 1) / first);
        int firstItem = (pageNo - 1) * first + 1;
        return o("paginatorInfo", o("count", items.size(), "currentPage", pageNo, "firstItem", items.isEmpty() ? null : firstItem,
                "hasMorePages", pageNo < lastPage, "lastItem", items.isEmpty() ? null : firstItem + items.size() - 1,
                "lastPage", lastPage, "perPage", first, "total", all.size()), "data", a(items));
    }

    /** The part of GraphQL the app sends: an optional operation keyword, one field with arguments. */
    static final class Gql {
        final String text;
        int pos;

        static final class Field {
            String name;
            Map<String, JsonElement> args = new LinkedHashMap<>();
        }

        private Gql(String text) {
            this.text = text;
        }

        static Field parse(String query) {
            Gql p = new Gql(query);
            p.skip();
            if (p.peekName()) {
                String keyword = p.name();
                // The shorthand form that starts straight with '{' is accepted. "subscription",
                // which GraphQL also allows as an operation keyword, is rejected here.
                if (!keyword.equals("query") && !keyword.equals("mutation")) throw new IllegalArgumentException("unexpected " + keyword);
                p.skip();
                // Variable definitions and directives after the operation name are not parsed. So
                // "query Q($id: ID!) {" stops at expect('{') with an error, although it is valid
                // GraphQL.
                if (p.peekName()) p.name(); // operation name
            }
            p.expect('{');
            Field field = new Field();
            field.name = p.name();
            if (p.peek() == '(') {
                p.pos++;
                while (p.peek() != ')') {
                    String arg = p.name();
                    p.expect(':');
                    field.args.put(arg, p.value());
                }
                p.pos++;
            }
            // Parsing ends after the argument list. The selection set, any further root fields,
            // fragments and directives are never read or checked, so malformed text after this
            // point passes, unlike a GraphQL server, which rejects the whole document.
            return field;
        }

        private void skip() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c) || c == ',') {
                    pos++;
                } else if (c == '#') {
                    while (pos < text.length() && text.charAt(pos) != '\n') pos++;
                } else {
                    break;
                }
            }
        }

        private char peek() {
            skip();
            if (pos >= text.length()) throw new IllegalArgumentException("query ends early");
            return text.charAt(pos);
        }

        private boolean peekName() {
            return pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_');
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected '" + c + "' at " + pos);
            pos++;
        }

        private String name() {
            skip();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
            if (start == pos) throw new IllegalArgumentException("expected a name at " + pos);
            return text.substring(start, pos);
        }

        private JsonElement value() {
            char c = peek();
            if (c == '"') {
                if (text.startsWith("\"\"\"", pos)) {
                    int end = text.indexOf("\"\"\"", pos + 3);
                    if (end < 0) throw new IllegalArgumentException("unterminated block string");
                    // Block string content is taken verbatim. GraphQL strips common indentation
                    // and leading and trailing blank lines, and reads \""" inside the block as a
                    // quote triple. Here the first """ found ends the string, even one written
                    // after a backslash.
                    String s = text.substring(pos + 3, end);
                    pos = end + 3;
                    return new JsonPrimitive(s);
                }
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < text.length() && text.charAt(pos) != '"') {
                    char ch = text.charAt(pos++);
                    if (ch == '\\' && pos < text.length()) {
                        char esc = text.charAt(pos++);
                        switch (esc) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                            // \b and \f, which GraphQL reads as backspace and form feed, come out
                            // as the plain letters b and f here. \", \\ and \/ give the same
                            // character as in GraphQL.
                            default: sb.append(esc);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                if (pos >= text.length()) throw new IllegalArgumentException("unterminated string");
                pos++;
                return new JsonPrimitive(sb.toString());
            }
            if (c == '[') {
                pos++;
                JsonArray array = new JsonArray();
                while (peek() != ']') array.add(value());
                pos++;
                return array;
            }
            if (c == '{') {
                pos++;
                JsonObject object = new JsonObject();
                while (peek() != '}') {
                    String key = name();
                    expect(':');
                    object.add(key, value());
                }
                pos++;
                return object;
            }
            if (c == '-' || Character.isDigit(c)) {
                int start = pos;
                pos++;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || ".eE+-".indexOf(text.charAt(pos)) >= 0)) pos++;
                String number = text.substring(start, pos);
                // Every run of digits with optional '-' is stored as a Long, so integers past the
                // 32-bit Int range of GraphQL are taken rather than rejected, and so are leading
                // zeros. A number containing '.', 'e' or 'E' becomes a Double.
                return new JsonPrimitive(number.matches("-?\\d+") ? (Number) Long.parseLong(number) : (Number) Double.parseDouble(number));
            }
            String word = name();
            if (word.equals("true") || word.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(word));
            if (word.equals("null")) return JsonNull.INSTANCE;
            // Any other bare name becomes a string, indistinguishable from a quoted one. GraphQL
            // keeps enum values apart from strings and checks them against the schema, so a
            // misspelt operator here only makes the filter compare as "eq".
            return new JsonPrimitive(word); // enum value, e.g. operator: eq
        }
    }
}
