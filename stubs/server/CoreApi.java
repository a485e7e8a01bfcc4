/*
 * Stand-in for the app's servers, written for this project (see StandInServer): the guest / login
 * token flow, cities (detail, menu tree, info, search, nearest accounts, statistics, GDPR text),
 * the timeline with its posts, comments, likes, shares, polls and uploads, city questions and the
 * campaign list. State is kept in memory; cities, posts, comments, questions and campaigns are
 * seeded from seed.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static server.StandInServer.HOUR;
import static server.StandInServer.HttpError;
import static server.StandInServer.Principal;
import static server.StandInServer.Req;
import static server.StandInServer.Res;
import static server.StandInServer.a;
import static server.StandInServer.arr;
import static server.StandInServer.bool;
import static server.StandInServer.date;
import static server.StandInServer.dateObject;
import static server.StandInServer.dbl;
import static server.StandInServer.distanceMetres;
import static server.StandInServer.escapeHtml;
import static server.StandInServer.has;
import static server.StandInServer.integer;
import static server.StandInServer.ints;
import static server.StandInServer.o;
import static server.StandInServer.obj;
import static server.StandInServer.page;
import static server.StandInServer.pagination;
import static server.StandInServer.required;
import static server.StandInServer.seededTime;
import static server.StandInServer.str;
import static server.StandInServer.strs;

class CoreApi {

    private final StandInServer s;
    final Map<Integer, JsonObject> cities = new LinkedHashMap<>();
    private final JsonObject icons;

    /** Login codes waiting for auth/login-verify, by guest token id + phone / e-mail. */
    private final Map<String, String[]> pendingCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    /** Push tokens by caller (token/ping, token/swap). */
    final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, Long> pushPings = new HashMap<>();

    final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final Map<Integer, Poll> polls = new HashMap<>();
    private final Map<Integer, JsonObject> questions = new LinkedHashMap<>();
    private final List<JsonObject> campaigns = new ArrayList<>();

    static final class Post {
        int id;
        int cityId;
        String type;
        String title;
        String html;
        long createdAt;
        long updatedAt;
        long publishAt;
        boolean pinned;
        boolean commentsEnabled;
        boolean resolved;
        String authorActor;
        Integer cmUserId;
        String authorSignature;
        String postType;
        JsonObject extra = new JsonObject();
        List<JsonObject> images = new ArrayList<>();
        List<JsonObject> files = new ArrayList<>();
        Integer pollId;
        Integer issueId;
        List<Integer> groupIds = new ArrayList<>();
        Set<String> likes = new HashSet<>();
        Set<String> subscribers = new HashSet<>();
        int shares;
        List<JsonObject> responses = new ArrayList<>();
    }

    static final class Comment {
        int id;
        int postId;
        String text;
        String signature;
        String actor;
        Integer cmUserId;
        long createdAt;
        long updatedAt;
    }

    static final class Poll {
        int id;
        long validTo;
        String resultMode;
        List<JsonObject> options = new ArrayList<>();
        Map<String, Integer> answers = new HashMap<>();
    }

    CoreApi(StandInServer server) {
        this.s = server;
        JsonObject seed = server.seed;
        icons = obj(seed, "icons") != null ? obj(seed, "icons") : new JsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement e : arr(seed, "cities")) {
            JsonObject city = e.getAsJsonObject();
            cities.put(city.get("id").getAsInt(), city);
        }
        for (JsonElement e : arr(seed, "posts")) {
            seedPost(e.getAsJsonObject(), now);
        }
        for (JsonElement e : arr(seed, "comments")) {
            JsonObject c = e.getAsJsonObject();
            Comment comment = new Comment();
            comment.id = s.nextId();
            comment.postId = c.get("postId").getAsInt();
            comment.text = str(c, "text", "");
            comment.signature = str(c, "signature", "");
            comment.actor = "seed:" + comment.signature;
            comment.createdAt = comment.updatedAt = seededTime(c, now);
            comments.put(comment.id, comment);
        }
        for (JsonElement e : arr(seed, "questions")) {
            JsonObject q = e.getAsJsonObject();
            long created = seededTime(q, now);
            JsonObject question = o("id", s.nextId(), "cityId", q.get("cityId").getAsInt(), "status", integer(q, "status", 0),
                    "text", str(q, "text", ""), "userId", integer(q, "userId", 0), "createdAt", created, "updatedAt", created);
            JsonObject reply = obj(q, "reply");
            if (reply != null) {
                long replied = seededTime(reply, now);
                question.add("reply", o("id", s.nextId(), "text", str(reply, "text", ""), "mrUserId", integer(reply, "mrUserId", 1),
                        "mrUserName", str(reply, "name", ""), "createdAt", replied, "updatedAt", replied));
            }
            questions.put(question.get("id").getAsInt(), question);
        }
        for (JsonElement e : arr(seed, "campaigns")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("publishDate", date(seededTime(c, now)));
            campaigns.add(c);
        }
    }

    private void seedPost(JsonObject p, long now) {
        Post post = new Post();
        post.id = p.get("id").getAsInt();
        post.cityId = p.get("cityId").getAsInt();
        post.type = str(p, "type", "news");
        post.title = str(p, "title", null);
        post.html = str(p, "html", "");
        post.createdAt = post.updatedAt = post.publishAt = seededTime(p, now);
        post.pinned = bool(p, "pinned", false);
        post.commentsEnabled = bool(p, "commentsEnabled", false);
        post.authorSignature = str(p, "authorSignature", null);
        post.postType = str(p, "postType", "admin");
        post.issueId = integer(p, "issueId");
        for (String key : new String[]{"iconPath", "mediaUrl", "messageType", "status", "place", "gpsLatitude", "gpsLongitude", "linkUrl", "linkTitle", "respondable"}) {
            if (has(p, key)) post.extra.add(key, p.get(key));
        }
        for (JsonElement img : arr(p, "images")) {
            String name = img.getAsString();
            post.images.add(o("path", "{origin}/img/" + name + ".png", "pathThumbnail", "{origin}/img/" + name + ".png"));
        }
        for (JsonElement f : arr(p, "files")) {
            JsonObject file = f.getAsJsonObject().deepCopy();
            file.addProperty("id", s.nextId());
            post.files.add(file);
        }
        List<Integer> groups = ints(p, "groupIds");
        if (groups != null) post.groupIds.addAll(groups);
        for (int i = 0; i < integer(p, "likes", 0); i++) post.likes.add("seed:" + i);
        post.shares = integer(p, "shares", 0);
        JsonObject pollSeed = obj(p, "poll");
        if (pollSeed != null) {
            Poll poll = new Poll();
            poll.id = s.nextId();
            Double days = dbl(pollSeed, "validDays");
            poll.validTo = days == null ? 0 : now + (long) (days * 24 * HOUR);
            poll.resultMode = str(pollSeed, "resultMode", "public");
            int voter = 0;
            for (JsonElement oe : arr(pollSeed, "options")) {
                JsonObject option = oe.getAsJsonObject();
                int optionId = s.nextId();
                poll.options.add(o("id", optionId, "title", str(option, "title", "")));
                for (int i = 0; i < integer(option, "answers", 0); i++) poll.answers.put("seed:" + (voter++), optionId);
            }
            polls.put(poll.id, poll);
            post.pollId = poll.id;
        }
        posts.put(post.id, post);
    }

    void routes() {
        // ApiManager host (api.service.example/api/)
        s.route("POST", "/api/auth/guest", this::guestToken);
        s.route("POST", "/api/auth/login", this::loginSendCode);
        s.route("GET", "/api/auth/login-verify", this::loginVerify);
        s.route("POST", "/api/auth/token", this::loggedUserToken);
        s.route("POST", "/api/token/ping", this::tokenPing);
        s.route("POST", "/api/token/swap", this::tokenSwap);
        s.route("POST", "/api/city/(-?\\d+)", this::cityDetail);
        s.route("POST", "/api/city/(-?\\d+)/menu-items/tree", r -> menuTree(r.groupInt(1)));
        s.route("POST", "/api/menu-items/tree", r -> menuTree(1));
        s.route("POST", "/api/stats/total", this::statsTotal);
        s.route("POST", "/api/nearest-accounts", this::nearestAccounts);
        // munipolis host (api.munipolis.com/api/)
        s.route("GET", "/api/city/(-?\\d+)", this::cityInfo);
        s.route("POST", "/api/city/(-?\\d+)/question", this::questions);
        s.route("GET", "/api/gdpr", r -> o("data", o("agreement", gdprText(null))));
        s.route("GET", "/api/campaign/list/?", this::campaignList);
        s.route("POST", "/api/cities/search", this::citySearch);
        s.route("GET", "/api/city/(-?\\d+)/streets", this::cityStreets);
        // timeline host (api.timeline-service.example/api/)
        s.route("POST", "/api/timeline", this::timeline);
        s.route("POST", "/api/timeline/(\\d+)", r -> o("data", postJson(post(r.groupInt(1)), includes(r.json()), r)));
        s.route("PUT", "/api/timeline/(\\d+)", this::updatePost);
        s.route("DELETE", "/api/timeline/(\\d+)", this::deletePost);
        s.route("POST", "/api/signed-storage-url", r -> s.signedUpload(r));
        s.route("PUT", "/api/timeline/(\\d+)/images", this::postImages);
        s.route("POST", "/api/timeline/(-?\\d+)/like", this::like);
        s.route("POST", "/api/timeline/(-?\\d+)/share", this::share);
        s.route("POST", "/api/timeline/(\\d+)/respond", this::respond);
        s.route("POST", "/api/timeline/(\\d+)/resolve", this::resolve);
        s.route("POST", "/api/timeline/(\\d+)/subscribe", r -> subscribe(r, true));
        s.route("DELETE", "/api/timeline/(\\d+)/unsubscribe", r -> subscribe(r, false));
        s.route("PUT", "/api/polls/(\\d+)/answers", this::pollAnswer);
        s.route("PUT", "/api/comments/(\\d+)", this::updateComment);
        s.route("DELETE", "/api/comments/(\\d+)", this::deleteComment);
        s.route("POST", "/api/timeline/(\\d+)/comments", this::comments);
        // pages a WebView or browser opens (menu web items, share links)
        s.route("GET", "/pages/([A-Za-z0-9_-]+)", this::webPage);
        s.route("GET", "/share/timeline/(\\d+)", this::sharePage);
    }

    // ---------------------------------------------------------------------------------------------
    // Tokens and login

    private Object guestToken(Req r) {
        JsonObject body = r.json();
        String challenge = str(body, "codeChallenge", null);
        if (challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}")) {
            throw new HttpError(422, "codeChallenge must be base64url(SHA-256(code verifier)) without padding");
        }
        JsonObject device = obj(body, "device");
        JsonObject claims = o("typ", "guest", "cc", challenge, "device", device == null ? new JsonObject() : device);
        String token = StandInServer.signToken(claims, 24 * HOUR);
        return o("data", o("token", token, "expiresAt", date(claims.get("exp").getAsLong() * 1000)));
    }

    /** Leading 00 / 0 become +, nine digits get +420, longer ones a + before their country code, spaces go; null when it is no phone number. */
    static String normalPhone(String phone) {
        if (phone == null) return null;
        String p = phone.replaceAll("[\\s()-]", "");
        if (p.startsWith("00")) p = "+" + p.substring(2);
        else if (p.startsWith("0")) p = "+" + p.substring(1);
        else if (!p.startsWith("+") && p.length() == 9) p = "+420" + p;
        else if (!p.startsWith("+")) p = "+" + p;
        return p.matches("\\+[0-9]{9,15}") ? p : null;
    }

    static String normalEmail(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? e : null;
    }

    /** The phone number or e-mail of a request, normalized; 400 when neither is valid. */
    static String identity(String phone, String email) {
        if (phone != null && !phone.isEmpty()) {
            String p = normalPhone(phone);
            if (p == null) throw new HttpError(400, "MA-PHONE", "invalid phone number");
            return p;
        }
        if (email != null && !email.isEmpty()) {
            String e = normalEmail(email);
            if (e == null) throw new HttpError(400, "MA-EMAIL", "invalid e-mail");
            return e;
        }
        throw new HttpError(400, "MA-PHONE", "phoneNumber or email is required");
    }

    /** Makes a 4-digit code for an identity and "sends" it: the log shows it. */
    String sendCode(String scope, String ident) {
        String code = String.format("%04d", StandInServer.RANDOM.nextInt(10000));
        pendingCodes.put(scope + "|" + ident, new String[]{code, String.valueOf(System.currentTimeMillis() + 10 * 60_000L), "0"});
        lastCodes.put(ident, code);
        StandInServer.log("login code for " + ident + ": " + code + (ident.contains("@") ? " (e-mail)" : " (SMS)"));
        return code;
    }

    /** Checks and uses up a code; at most 5 tries per code. */
    boolean checkCode(String scope, String ident, String code) {
        String[] pending = pendingCodes.get(scope + "|" + ident);
        if (pending == null || Long.parseLong(pending[1]) < System.currentTimeMillis()) {
            pendingCodes.remove(scope + "|" + ident);
            return false;
        }
        if (pending[0].equals(code == null ? null : code.trim())) {
            pendingCodes.remove(scope + "|" + ident);
            return true;
        }
        int tries = Integer.parseInt(pending[2]) + 1;
        if (tries >= 5) pendingCodes.remove(scope + "|" + ident);
        else pending[2] = String.valueOf(tries);
        return false;
    }

    String lastCode(String phoneOrEmail) {
        String ident = normalPhone(phoneOrEmail);
        if (ident == null) ident = normalEmail(phoneOrEmail);
        return lastCodes.get(ident != null ? ident : phoneOrEmail);
    }

    private Principal guest(Req r) {
        Principal p = r.requirePrincipal();
        if (!"guest".equals(p.type())) {
            throw new HttpError(401, "MA-MAYBGTFO", "a guest token is required");
        }
        return p;
    }

    private Object loginSendCode(Req r) {
        Principal p = guest(r);
        JsonObject body = r.json();
        String verifier = str(body, "codeVerifier", "");
        if (!StandInServer.s256(verifier).equals(str(p.claims, "cc", null))) {
            throw new HttpError(401, "MA-PKCE", "codeVerifier does not match the codeChallenge of this guest token");
        }
        String ident = identity(str(body, "phoneNumber", null), str(body, "email", null));
        sendCode(str(p.claims, "jti", ""), ident);
        return new Res(204, "application/json", new byte[0]);
    }

    private Object loginVerify(Req r) {
        Principal p = guest(r);
        String ident = identity(r.q("phoneNumber"), r.q("email"));
        if (!checkCode(str(p.claims, "jti", ""), ident, r.q("code"))) {
            throw new HttpError(403, "MA-CODE", "wrong or expired code");
        }
        UserApi.User user = s.users.findByIdentity(ident);
        if (user != null) {
            return o("data", o("token", s.users.userToken(user), "user", o("data", s.users.userJson(user, false))));
        }
        JsonObject claims = o("typ", "registration", ident.contains("@") ? "email" : "phoneNumber", ident);
        return o("data", o("token", StandInServer.signToken(claims, HOUR)));
    }

    private Object loggedUserToken(Req r) {
        String fcm = str(r.json(), "fcmToken", "");
        if (fcm.isEmpty()) throw new HttpError(422, "fcmToken is required");
        String userId = r.header("User-Id");
        for (UserApi.User user : s.users.all()) {
            boolean tokenMatches = fcm.equals(s.users.deviceToken(user)) || fcm.equals(pushTokens.get("u:" + user.id));
            if (tokenMatches && (userId == null || userId.isEmpty() || userId.equals(String.valueOf(user.id)))) {
                return o("data", o("token", s.users.userToken(user)));
            }
        }
        throw new HttpError(401, "MA-MAYBGTFO", "no user with that push token");
    }

    private Object tokenPing(Req r) {
        Principal p = r.requirePrincipal();
        String token = str(r.json(), "token", null);
        if (token == null || token.isEmpty()) throw new HttpError(422, "token is required");
        pushTokens.put(p.actor(), token);
        pushPings.put(p.actor(), System.currentTimeMillis());
        if (p.isUser() && s.users.user(p.userId()) != null) s.users.setDeviceToken(s.users.user(p.userId()), token);
        return o("data", o("token", token, "pingedAt", date(System.currentTimeMillis())));
    }

    private Object tokenSwap(Req r) {
        r.requirePrincipal();
        JsonObject body = r.json();
        String oldToken = str(body, "oldToken", null);
        String newToken = str(body, "newToken", null);
        if (oldToken == null || newToken == null) throw new HttpError(422, "oldToken and newToken are required");
        int swapped = 0;
        for (Map.Entry<String, String> e : pushTokens.entrySet()) {
            if (oldToken.equals(e.getValue())) {
                e.setValue(newToken);
                swapped++;
            }
        }
        for (UserApi.User user : s.users.all()) {
            if (oldToken.equals(s.users.deviceToken(user))) {
                s.users.setDeviceToken(user, newToken);
                swapped++;
            }
        }
        return o("data", o("token", newToken, "swapped", swapped));
    }

    // ---------------------------------------------------------------------------------------------
    // Cities

    JsonObject city(int id) {
        JsonObject city = cities.get(id);
        if (city == null) throw new HttpError(404, "no city " + id);
        return city;
    }

    String gdprText(JsonObject city) {
        String text = city != null && has(city, "gdpr") ? str(city, "gdpr", "") : str(s.seed, "gdpr", "");
        return text.replace("{city}", city != null ? str(city, "name", "") : str(s.seed, "operator", ""));
    }

    JsonObject colorScheme(JsonObject city) {
        JsonObject colors = obj(city, "colors");
        return colors != null ? colors.deepCopy() : null;
    }

    JsonObject modules(JsonObject city) {
        JsonObject modules = obj(city, "modules");
        return o("questions", modules != null && bool(modules, "questions", false),
                "issueManagement", modules != null && bool(modules, "issueManagement", false));
    }

    private Object cityDetail(Req r) {
        JsonObject city = city(r.groupInt(1));
        JsonObject body = r.json();
        List<String> include = strs(body, "include");
        JsonObject colors = colorScheme(city);
        JsonObject data = o("id", city.get("id"), "subtitle", str(city, "name", ""), "logo", str(city, "logo", null),
                "background", str(city, "background", null),
                "conditionsForProcessingPersonalData", str(city, "conditions", "{origin}/pages/conditions"),
                "gdpr", o("data", o("agreement", gdprText(city))),
                "customColorScheme", o("data", colors != null ? colors : new JsonObject()),
                "privateAccountMode", integer(city, "privateAccountMode", 0),
                "issueSystemUri", str(city, "issueSystemUri", ""),
                "issueSystemName", str(city, "issueSystemName", ""),
                "modules", o("data", modules(city)),
                "accountId", city.get("accountId"),
                "code", integer(body, "code", 1));
        if (include != null && include.contains("accountFeatures")) {
            JsonObject features = obj(city, "features");
            data.add("accountFeatures", o("data", o("streets", features != null && bool(features, "streets", false))));
        }
        return o("data", data);
    }

    private Object menuTree(int cityId) {
        JsonArray items = cityId == 1 ? arr(s.seed, "countryMenu") : arr(city(cityId), "menu");
        return o("data", menuItems(items));
    }

    private JsonArray menuItems(JsonArray seedItems) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seedItems) {
            JsonObject item = e.getAsJsonObject();
            String icon = str(item, "icon", "default");
            String svg = has(icons, icon) ? str(icons, icon, "") : str(icons, "default", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
            JsonObject o = o("title", str(item, "title", ""), "longTitle", str(item, "longTitle", str(item, "title", "")),
                    "type", str(item, "type", "link"), "link", str(item, "link", ""), "linkType", str(item, "linkType", "browser"),
                    "icon", o("data", o("title", icon, "svg", svg)),
                    "items", o("data", menuItems(arr(item, "items"))),
                    "postGroupIds", arr(item, "postGroupIds"),
                    "hasUserPostsAllowed", bool(item, "hasUserPostsAllowed", false),
                    "categoryId", item.get("categoryId"));
            out.add(o);
        }
        return out;
    }

    private Object statsTotal(Req r) {
        int municipalities = 0;
        for (Integer id : cities.keySet()) {
            if (id != 1) municipalities++;
        }
        return o("data", o("registeredCount", s.users.all().size(), "municipalityCount", municipalities));
    }

    private Object nearestAccounts(Req r) {
        JsonObject body = r.json();
        Double lat = dbl(body, "gpsLatitude");
        Double lng = dbl(body, "gpsLongitude");
        String search = fold(str(body, "search", ""));
        int limit = Math.max(1, integer(body, "limit", 10));
        int pageNo = integer(body, "page", 1);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject city : cities.values()) {
            if (!has(city, "accountId") || (!search.isEmpty() && !fold(str(city, "name", "")).contains(search))) continue;
            double distance = -1;
            JsonArray gps = arr(city, "gps");
            if (lat != null && lng != null && gps.size() == 2) {
                distance = Math.round(distanceMetres(lat, lng, gps.get(0).getAsDouble(), gps.get(1).getAsDouble()));
            }
            found.add(o("id", city.get("id"), "accountId", city.get("accountId"), "name", str(city, "name", ""),
                    "logo", str(city, "logo", null), "distanceInMetres", distance,
                    "issueSystemName", str(city, "issueSystemName", ""), "issueSystemUri", str(city, "issueSystemUri", ""),
                    "hasIssueManagementModule", modules(city).get("issueManagement").getAsBoolean()));
        }
        found.sort(Comparator.comparingDouble((JsonObject c) -> c.get("distanceInMetres").getAsDouble())
                .thenComparing(c -> str(c, "name", "")));
        return o("data", a(page(found, pageNo, limit)), "meta", pagination(found.size(), Math.min(limit, found.size()), limit, pageNo));
    }

    /** Lower case without diacritics, for searching names. */
    static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private Object cityInfo(Req r) {
        JsonObject city = city(r.groupInt(1));
        JsonObject info = obj(city, "info") != null ? obj(city, "info") : new JsonObject();
        JsonArray images = new JsonArray();
        for (JsonElement e : arr(info, "images")) images.add(o("path", "{origin}/img/" + e.getAsString() + ".png"));
        JsonObject data = o("id", city.get("id"), "title", str(city, "name", ""), "subtitle", str(city, "subtitle", ""),
                "description", str(info, "description", ""), "region", str(city, "region", null),
                "population", str(info, "population", null), "status", str(info, "status", null),
                "altitude", str(info, "altitude", null), "zipCode", str(city, "zip", null),
                "mapUrl", "{origin}/img/map-" + city.get("id").getAsInt() + ".png", "chairman", str(info, "chairman", null),
                "images", o("data", images), "modules", o("data", modules(city)),
                "whereToGo", o("data", infoItems(arr(info, "whereToGo"))),
                "institutions", o("data", infoItems(arr(info, "institutions"))));
        if (has(info, "questionsBanner")) {
            data.add("questions", o("data", o("customBanner", str(info, "questionsBanner", null))));
        }
        return o("data", data);
    }

    private JsonArray infoItems(JsonArray items) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            String image = str(item, "image", "place");
            out.add(o("title", str(item, "title", ""), "address", str(item, "address", ""), "description", str(item, "description", ""),
                    "iconUrl", "{origin}/img/icon-" + image + ".png", "imageThumbnailUrl", "{origin}/img/" + image + ".png",
                    "web", str(item, "web", null)));
        }
        return out;
    }

    /** City JSON of the city search (manager/city/City). */
    JsonObject cityJson(JsonObject city) {
        return o("name", str(city, "name", ""), "providerId", city.get("id"), "search", str(city, "search", str(city, "name", "")),
                "code", integer(city, "code", 1), "isAlias", bool(city, "isAlias", false), "zipCode", str(city, "zip", ""),
                "title", str(city, "name", ""), "logo", str(city, "logo", null), "bgUrlTablet", str(city, "background", null),
                "major", obj(city, "info") != null ? str(obj(city, "info"), "chairman", null) : null);
    }

    private Object citySearch(Req r) {
        JsonObject body = r.json();
        String search = str(body, "search", "");
        String zip = str(body, "zipCode", "").replace(" ", "");
        boolean featured = "1".equals(str(body, "featured", "0"));
        String folded = fold(search);
        JsonArray result = new JsonArray();
        for (JsonObject city : cities.values()) {
            if (city.get("id").getAsInt() == 1) continue;
            boolean match;
            if (!folded.isEmpty() || !zip.isEmpty()) {
                match = (!folded.isEmpty() && (fold(str(city, "name", "")).contains(folded) || fold(str(city, "search", "")).contains(folded)))
                        || (!zip.isEmpty() && zip.equals(str(city, "zip", "").replace(" ", "")));
            } else {
                match = !featured || bool(city, "featured", false);
            }
            if (match) result.add(cityJson(city));
        }
        return o("searchQuery", search, "resultCities", result);
    }

    private Object cityStreets(Req r) {
        JsonObject city = city(r.groupInt(1));
        String prefix = fold(r.q("search"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(city, "streets")) {
            JsonObject street = e.getAsJsonObject();
            if (fold(str(street, "name", "")).startsWith(prefix)) found.add(o("id", street.get("id"), "name", street.get("name")));
        }
        found.sort(Comparator.comparing((JsonObject st) -> fold(str(st, "name", ""))));
        return o("data", a(found));
    }

    // ---------------------------------------------------------------------------------------------
    // Questions to the city

    private JsonObject questionJson(JsonObject q, boolean withReply) {
        JsonObject out = o("id", q.get("id"), "cityId", q.get("cityId"), "status", q.get("status"), "text", q.get("text"),
                "userId", q.get("userId"), "createdAt", dateObject(q.get("createdAt").getAsLong()),
                "updatedAt", dateObject(q.get("updatedAt").getAsLong()));
        JsonObject reply = obj(q, "reply");
        if (withReply && reply != null) {
            out.add("reply", o("data", o("id", reply.get("id"), "text", reply.get("text"), "mrUserId", reply.get("mrUserId"),
                    "mrUserName", reply.get("mrUserName"), "createdAt", dateObject(reply.get("createdAt").getAsLong()),
                    "updatedAt", dateObject(reply.get("updatedAt").getAsLong()))));
        }
        return out;
    }

    private Object questions(Req r) {
        int cityId = r.groupInt(1);
        JsonObject city = city(cityId);
        JsonObject body = r.json();
        if (!r.readOverride()) {
            if (!modules(city).get("questions").getAsBoolean()) throw new HttpError(403, "questions are off for this city");
            Principal p = r.principal();
            Integer userId = integer(body, "userId");
            if (userId == null && p != null) userId = p.userId();
            if (userId == null) throw new HttpError(422, "'userId' is required");
            if (p != null && p.isUser() && !userId.equals(p.userId())) throw new HttpError(403, "userId is not the caller");
            long now = System.currentTimeMillis();
            JsonObject q = o("id", s.nextId(), "cityId", cityId, "status", 0, "text", required(body, "text").trim(),
                    "userId", userId, "createdAt", now, "updatedAt", now);
            questions.put(q.get("id").getAsInt(), q);
            return o("data", questionJson(q, false));
        }
        JsonObject filter = obj(body, "filter") != null ? obj(body, "filter") : new JsonObject();
        List<Integer> statuses = ints(filter, "status");
        Integer userId = integer(filter, "userId");
        List<String> include = strs(body, "include");
        List<String> order = strs(body, "order");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject q : questions.values()) {
            if (q.get("cityId").getAsInt() != cityId) continue;
            if (statuses != null && !statuses.contains(q.get("status").getAsInt())) continue;
            if (userId != null && q.get("userId").getAsInt() != userId) continue;
            found.add(q);
        }
        final String key = order != null && !order.isEmpty() ? order.get(0) : "-date";
        found.sort((x, y) -> {
            long vx = questionSortValue(x, key.replace("-", ""));
            long vy = questionSortValue(y, key.replace("-", ""));
            return key.startsWith("-") ? Long.compare(vy, vx) : Long.compare(vx, vy);
        });
        int pageNo = integer(body, "page", 1);
        int perPage = Math.max(1, integer(body, "perPage", 20));
        JsonArray data = new JsonArray();
        List<JsonObject> pageItems = page(found, pageNo, perPage);
        for (JsonObject q : pageItems) data.add(questionJson(q, include != null && include.contains("reply")));
        return o("data", data, "meta", pagination(found.size(), pageItems.size(), perPage, pageNo));
    }

    private static long questionSortValue(JsonObject q, String field) {
        if ("repliedAt".equals(field)) {
            JsonObject reply = obj(q, "reply");
            return reply == null ? Long.MIN_VALUE : reply.get("updatedAt").getAsLong();
        }
        return q.get("createdAt").getAsLong();
    }

    // ---------------------------------------------------------------------------------------------
    // Campaigns

    private Object campaignList(Req r) {
        List<String> providers = new ArrayList<>(r.qs("providerId[]"));
        providers.addAll(r.qs("providerId"));
        List<String> types = new ArrayList<>(r.qs("types[]"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : campaigns) {
            if (!providers.isEmpty() && !providers.contains(str(c, "providerId", ""))) continue;
            if (!types.isEmpty() && !types.contains(str(c, "campaignTypeId", ""))) continue;
            found.add(c);
        }
        found.sort((x, y) -> str(y, "publishDate", "").compareTo(str(x, "publishDate", "")));
        int count = r.q("count") != null ? Math.max(1, Integer.parseInt(r.q("count"))) : 10;
        int pageNo = r.q("page") != null ? Math.max(1, Integer.parseInt(r.q("page"))) : 1;
        JsonArray out = new JsonArray();
        for (JsonObject c : page(found, pageNo, count)) {
            out.add(o("id", c.get("id"), "campaignTypeId", c.get("campaignTypeId"), "providerId", c.get("providerId"),
                    "title", c.get("title"), "image", c.get("image"), "shortDescription", c.get("shortDescription"),
                    "publishDate", c.get("publishDate")));
        }
        return o("campaigns", out, "total", found.size(), "page", pageNo);
    }

    // ---------------------------------------------------------------------------------------------
    // Timeline

    private Post post(int id) {
        Post post = posts.get(id);
        if (post == null || post.publishAt > System.currentTimeMillis()) throw new HttpError(404, "no post " + id);
        return post;
    }

    private static Set<String> includes(JsonObject body) {
        List<String> include = strs(body, "include");
        return include == null ? new HashSet<String>() : new HashSet<>(include);
    }

    private String country(int cityId) {
        JsonObject city = cities.get(cityId);
        return city == null ? "" : str(city, "country", "");
    }

    private Object timeline(Req r) {
        if (!r.readOverride()) {
            return createPost(r);
        }
        JsonObject body = r.json();
        JsonObject filter = obj(body, "filter") != null ? obj(body, "filter") : new JsonObject();
        List<Integer> cityIds = ints(filter, "cityId");
        List<String> types = strs(filter, "types");
        List<String> countries = strs(filter, "countries");
        List<Integer> groupIds = ints(filter, "groupIds");
        long now = System.currentTimeMillis();
        List<Post> found = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.publishAt > now) continue;
            if (types != null && !types.isEmpty() && !types.contains(p.type)) continue;
            if (groupIds != null) {
                if (Collections.disjoint(groupIds, p.groupIds)) continue;
            } else if (countries != null && !countries.isEmpty()) {
                if (!countries.contains(country(p.cityId))) continue;
            } else if (cityIds != null && !cityIds.contains(p.cityId)) {
                continue;
            }
            found.add(p);
        }
        List<String> order = strs(body, "order");
        if (order == null || order.isEmpty()) order = Collections.singletonList("-publishAt");
        final List<String> keys = order;
        found.sort((x, y) -> {
            for (String key : keys) {
                boolean desc = key.startsWith("-");
                String field = desc ? key.substring(1) : key;
                int c;
                if ("isPinned".equals(field)) {
                    c = Boolean.compare(y.pinned, x.pinned); // pinned posts first
                } else if ("likesCount".equals(field)) {
                    c = Integer.compare(x.likes.size(), y.likes.size());
                } else if ("createdAt".equals(field)) {
                    c = Long.compare(x.createdAt, y.createdAt);
                } else if ("id".equals(field)) {
                    c = Integer.compare(x.id, y.id);
                } else {
                    c = Long.compare(x.publishAt, y.publishAt);
                }
                if (c != 0) return desc && !"isPinned".equals(field) ? -c : c;
            }
            return Integer.compare(y.id, x.id);
        });
        int pageNo = integer(body, "page", 1);
        int perPage = Math.min(100, Math.max(1, integer(body, "perPage", 10)));
        Set<String> include = includes(body);
        JsonArray data = new JsonArray();
        List<Post> pageItems = page(found, pageNo, perPage);
        for (Post p : pageItems) data.add(postJson(p, include, r));
        // X-Pagination: simple (ManagerBase) asks for the page without paging metadata
        if ("simple".equalsIgnoreCase(r.header("X-Pagination"))) {
            return o("data", data);
        }
        return o("data", data, "meta", pagination(found.size(), pageItems.size(), perPage, pageNo));
    }

    JsonObject postJson(Post p, Set<String> include, Req r) {
        String actor = r.actor();
        boolean mine = actor.equals(p.authorActor);
        String base = r.origin + "/api/timeline/" + p.id;
        JsonObject json = o("id", p.id, "cityId", p.cityId, "title", p.title, "descriptionHtml", p.html, "type", p.type,
                "iconPath", str(p.extra, "iconPath", "{origin}/img/type-" + p.type + ".png"),
                "mediaUrl", str(p.extra, "mediaUrl", null),
                "likesCount", p.likes.size(), "sharedCount", p.shares, "resolved", p.resolved,
                "isLiked", p.likes.contains(actor), "isPinned", p.pinned,
                "createdAt", dateObject(p.createdAt), "updatedAt", dateObject(p.updatedAt), "publishAt", date(p.publishAt),
                "shareUrl", r.origin + "/share/timeline/" + p.id,
                "messageType", str(p.extra, "messageType", null), "status", str(p.extra, "status", "published"),
                "place", str(p.extra, "place", null),
                "gpsLatitude", p.extra.get("gpsLatitude"), "gpsLongitude", p.extra.get("gpsLongitude"),
                "linkUrl", str(p.extra, "linkUrl", null), "linkTitle", str(p.extra, "linkTitle", null),
                "commentsEnabled", p.commentsEnabled, "commentsCount", commentsOf(p.id).size(),
                "cmUserId", p.cmUserId, "authorSignature", p.authorSignature, "postType", p.postType,
                "isSubscribed", p.subscribers.contains(actor), "groupIds", a(p.groupIds));
        if (bool(p.extra, "respondable", false)) json.addProperty("respondUrl", base + "/respond");
        if (mine) {
            json.addProperty("removeUrl", base);
            if (!p.resolved && ("lostAndFound".equals(p.type) || "animal".equals(p.type))) json.addProperty("resolveUrl", base + "/resolve");
        }
        if (include.contains("images")) json.add("images", o("data", a(p.images)));
        if (include.contains("files")) json.add("files", o("data", a(p.files)));
        if (include.contains("poll") && p.pollId != null) json.add("poll", o("data", pollJson(polls.get(p.pollId), actor)));
        if (include.contains("data") && p.issueId != null) json.add("data", o("data", o("issue_id", p.issueId)));
        if (include.contains("lastComment")) {
            List<Comment> list = commentsOf(p.id);
            json.add("lastComment", o("data", list.isEmpty() ? new JsonObject() : commentJson(list.get(0))));
        }
        return json;
    }

    private JsonObject pollJson(Poll poll, String actor) {
        boolean expired = poll.validTo > 0 && poll.validTo < System.currentTimeMillis();
        Integer mine = poll.answers.get(actor);
        boolean showCounts = "public".equals(poll.resultMode) || ("publicWhenExpired".equals(poll.resultMode) && expired) || mine != null && !"private".equals(poll.resultMode);
        JsonArray options = new JsonArray();
        for (JsonObject option : poll.options) {
            int id = option.get("id").getAsInt();
            int count = 0;
            for (Integer answer : poll.answers.values()) if (answer == id) count++;
            options.add(o("id", id, "title", option.get("title"), "isSelected", mine != null && mine == id, "answerCount", showCounts ? count : 0));
        }
        return o("id", poll.id, "validTo", poll.validTo > 0 ? date(poll.validTo) : null, "resultMode", poll.resultMode,
                "totalAnswers", showCounts ? poll.answers.size() : 0, "options", o("data", options));
    }

    private List<Comment> commentsOf(int postId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) if (c.postId == postId) list.add(c);
        list.sort((x, y) -> x.createdAt != y.createdAt ? Long.compare(y.createdAt, x.createdAt) : Integer.compare(y.id, x.id));
        return list;
    }

    private JsonObject commentJson(Comment c) {
        return o("id", c.id, "text", c.text, "userSignature", c.signature, "createdAt", date(c.createdAt),
                "updatedAt", date(c.updatedAt), "cmUserId", c.cmUserId);
    }

    /** The calling user; 401 for guests and callers without a token. */
    private UserApi.User caller(Req r) {
        Principal p = r.requirePrincipal();
        UserApi.User user = p.isUser() ? s.users.user(p.userId()) : null;
        if (user == null) throw new HttpError(401, "MA-MAYBGTFO", "this needs a signed-in user");
        return user;
    }

    private Post own(Req r, int postId) {
        Post post = post(postId);
        if (!r.actor().equals(post.authorActor)) throw new HttpError(403, "MA-GTFO", "not the author of post " + postId);
        return post;
    }

    /** Plain text becomes paragraphs; text that is HTML already (an edited post's) stays. */
    private static String toHtml(String text) {
        if (text.trim().startsWith("<")) return text.trim();
        StringBuilder html = new StringBuilder();
        for (String paragraph : text.trim().split("\\n\\s*\\n")) {
            html.append("<p>").append(escapeHtml(paragraph).replace("\n", "<br>")).append("</p>");
        }
        return html.toString();
    }

    private Object createPost(Req r) {
        UserApi.User user = caller(r);
        JsonObject body = r.json();
        Integer cityId = integer(body, "cityId");
        if (cityId == null) throw new HttpError(422, "'cityId' is required");
        city(cityId);
        Post post = new Post();
        post.id = s.nextId();
        post.cityId = cityId;
        post.type = integer(body, "type", 9) == 9 ? "userPost" : "news";
        post.title = required(body, "title").trim();
        post.html = toHtml(str(body, "description", ""));
        post.createdAt = post.updatedAt = post.publishAt = System.currentTimeMillis();
        post.commentsEnabled = bool(body, "commentsEnabled", true);
        post.authorActor = "u:" + user.id;
        post.cmUserId = user.cmId;
        post.authorSignature = s.users.signature(user);
        post.postType = "user";
        List<Integer> groups = ints(body, "groupIds");
        if (groups != null) post.groupIds.addAll(groups);
        post.subscribers.add(post.authorActor);
        posts.put(post.id, post);
        return o("data", postJson(post, new HashSet<>(java.util.Arrays.asList("images", "files", "poll", "lastComment")), r));
    }

    private Object updatePost(Req r) {
        Post post = own(r, r.groupInt(1));
        JsonObject body = r.json();
        if (has(body, "title")) post.title = required(body, "title").trim();
        if (has(body, "description")) post.html = toHtml(str(body, "description", ""));
        post.updatedAt = System.currentTimeMillis();
        return o("data", postJson(post, new HashSet<>(java.util.Arrays.asList("images", "files", "poll", "lastComment")), r));
    }

    private Object deletePost(Req r) {
        Post post = own(r, r.groupInt(1));
        posts.remove(post.id);
        comments.values().removeIf(c -> c.postId == post.id);
        return o("data", o("id", post.id, "deleted", true));
    }

    private Object postImages(Req r) {
        Post post = own(r, r.groupInt(1));
        List<String> keys = strs(r.json(), "tempImagePaths");
        if (keys == null || keys.isEmpty()) throw new HttpError(422, "'tempImagePaths' is required");
        for (String key : keys) {
            if (!s.storage.containsKey(key)) throw new HttpError(422, "nothing was uploaded to " + key);
        }
        for (String key : keys) {
            post.images.add(o("path", "{origin}/storage/" + key, "pathThumbnail", "{origin}/storage/" + key));
        }
        post.updatedAt = System.currentTimeMillis();
        return o("data", o("images", a(post.images)));
    }

    private Object like(Req r) {
        Post post = post(r.groupInt(1));
        String actor = r.requirePrincipal().actor();
        boolean liked = post.likes.add(actor);
        if (!liked) post.likes.remove(actor);
        return o("data", o("id", post.id, "isLiked", liked, "likesCount", post.likes.size()));
    }

    private Object share(Req r) {
        r.requirePrincipal();
        int id = Integer.parseInt(r.group(1));
        if (id == -1) {
            return o("data", o("id", -1, "shared", true)); // a report detail is shared, no post behind it
        }
        Post post = post(id);
        post.shares++;
        return o("data", o("id", post.id, "sharedCount", post.shares));
    }

    private Object respond(Req r) {
        UserApi.User user = caller(r);
        Post post = post(r.groupInt(1));
        if (!bool(post.extra, "respondable", false)) throw new HttpError(403, "post " + post.id + " takes no responses");
        JsonObject response = o("id", s.nextId(), "userId", user.id, "text", required(r.json(), "text").trim(),
                "createdAt", date(System.currentTimeMillis()));
        post.responses.add(response);
        if (post.authorActor != null && post.authorActor.startsWith("u:")) {
            s.users.notify(Integer.parseInt(post.authorActor.substring(2)), "Reakce na váš příspěvek", str(response, "text", ""), o("timelineId", post.id));
        }
        return o("data", response);
    }

    private Object resolve(Req r) {
        Post post = own(r, r.groupInt(1));
        post.resolved = true;
        post.updatedAt = System.currentTimeMillis();
        return o("data", o("id", post.id, "resolved", true));
    }

    private Object subscribe(Req r, boolean on) {
        UserApi.User user = caller(r);
        Post post = post(r.groupInt(1));
        if (on) post.subscribers.add("u:" + user.id);
        else post.subscribers.remove("u:" + user.id);
        return o("data", o("id", post.id, "isSubscribed", on));
    }

    private Object pollAnswer(Req r) {
        Poll poll = polls.get(r.groupInt(1));
        if (poll == null) throw new HttpError(404, "no poll " + r.group(1));
        String actor = r.requirePrincipal().actor();
        Integer optionId = integer(r.json(), "pollOptionId");
        boolean known = false;
        for (JsonObject option : poll.options) known |= optionId != null && option.get("id").getAsInt() == optionId;
        if (!known) throw new HttpError(422, "pollOptionId is not an option of poll " + poll.id);
        if (poll.validTo > 0 && poll.validTo < System.currentTimeMillis()) throw new HttpError(422, "the poll is closed");
        poll.answers.put(actor, optionId);
        return o("data", pollJson(poll, actor));
    }

    private Comment ownComment(Req r) {
        Comment c = comments.get(r.groupInt(1));
        if (c == null) throw new HttpError(404, "no comment " + r.group(1));
        if (!r.requirePrincipal().actor().equals(c.actor)) throw new HttpError(403, "MA-GTFO", "not the author of comment " + c.id);
        return c;
    }

    private Object updateComment(Req r) {
        Comment c = ownComment(r);
        c.text = required(r.json(), "text").trim();
        c.updatedAt = System.currentTimeMillis();
        return o("data", commentJson(c));
    }

    private Object deleteComment(Req r) {
        Comment c = ownComment(r);
        comments.remove(c.id);
        return o("data", o("id", c.id, "deleted", true));
    }

    private Object comments(Req r) {
        Post post = post(r.groupInt(1));
        JsonObject body = r.json();
        if (r.readOverride()) {
            List<Comment> list = commentsOf(post.id);
            int pageNo = integer(body, "page", 1);
            int perPage = Math.max(1, integer(body, "perPage", 10));
            JsonArray data = new JsonArray();
            List<Comment> pageItems = page(list, pageNo, perPage);
            for (Comment c : pageItems) data.add(commentJson(c));
            return o("data", data, "meta", pagination(list.size(), pageItems.size(), perPage, pageNo));
        }
        UserApi.User user = caller(r);
        if (!post.commentsEnabled) throw new HttpError(403, "comments are off for post " + post.id);
        Comment c = new Comment();
        c.id = s.nextId();
        c.postId = post.id;
        c.text = required(body, "text").trim();
        c.actor = "u:" + user.id;
        c.cmUserId = user.cmId;
        c.signature = s.users.signature(user);
        c.createdAt = c.updatedAt = System.currentTimeMillis();
        comments.put(c.id, c);
        for (String subscriber : post.subscribers) {
            if (subscriber.startsWith("u:") && !subscriber.equals(c.actor)) {
                s.users.notify(Integer.parseInt(subscriber.substring(2)), "Nový komentář", c.signature + ": " + c.text, o("timelineId", post.id));
            }
        }
        return o("data", commentJson(c));
    }

    // ---------------------------------------------------------------------------------------------
    // Web pages

    private static Res html(String title, String body) {
        return Res.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escapeHtml(title)
                + "</title><meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>" + escapeHtml(title) + "</h1>" + body + "</body></html>");
    }

    private Object webPage(Req r) {
        JsonObject pages = obj(s.seed, "pages");
        JsonObject page = obj(pages, r.group(1));
        if (page == null) throw new HttpError(404, "no page " + r.group(1));
        return html(str(page, "title", ""), str(page, "html", "").replace("{origin}", r.origin));
    }

    private Object sharePage(Req r) {
        Post post = post(r.groupInt(1));
        return html(post.title == null ? "" : post.title, post.html.replace("{origin}", r.origin));
    }
}
