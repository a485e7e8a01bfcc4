/*
 * Stand-in for the app's servers, written for this project (see StandInServer): users and what
 * hangs on them. Registration after the phone / e-mail login, profile, city subscriptions, consents,
 * streets, groups, phone validation, linked photo reports, the city lookup, the older device-hash
 * registration, the notification inbox, the campaign server session and its message list, and the
 * municipality feeds (official desk RSS, calendar XML, organisation structure). Paths and shapes
 * are the ones listed in /work/notes/endpoints.md.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
import static server.StandInServer.escapeXml;
import static server.StandInServer.has;
import static server.StandInServer.integer;
import static server.StandInServer.ints;
import static server.StandInServer.o;
import static server.StandInServer.obj;
import static server.StandInServer.pagination;
import static server.StandInServer.seededTime;
import static server.StandInServer.str;

class UserApi {

    private static final String[] PROFILE_KEYS = {"firstName", "lastName", "emailVerified", "sex", "birthday", "gpsSubscription",
            "mrNews", "police", "news", "zmapujto", "animalDetective", "lostAndFound", "praiseIt", "rssNotifications", "fbToken"};

    private final StandInServer s;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /** Messages of the older list read or opened, by device hash. */
    private final Map<String, Set<String>> openedMessages = new HashMap<>();
    final Map<Integer, Set<String>> deliveredPushes = new HashMap<>();
    /** Phone numbers a caller has validated with a code (phone-validation/verify), by actor. */
    private final Map<String, String> validatedPhones = new HashMap<>();

    static final class User {
        int id;
        int cmId;
        JsonObject profile = new JsonObject();
        String phoneNumber;
        String email;
        JsonObject device;
        String hash;
        Integer additionalProviderId;
        boolean gdprUser;
        Set<Integer> gdprCities = new LinkedHashSet<>();
        Set<Integer> gdprCodes = new LinkedHashSet<>();
        List<JsonObject> cities = new ArrayList<>();
        Map<Integer, List<JsonObject>> streets = new HashMap<>();
        Map<Integer, Set<Integer>> groups = new HashMap<>();
        Set<String> reports = new LinkedHashSet<>();
        List<JsonObject> notifications = new ArrayList<>();
    }

    UserApi(StandInServer server) {
        this.s = server;
    }

    void routes() {
        // ManagerUser (api.service.example/api/)
        s.route("POST", "/api/users", this::register);
        s.route("GET", "/api/users/(\\d+)", r -> o("data", userJson(own(r), false)));
        s.route("PUT", "/api/users/(\\d+)", this::update);
        s.route("DELETE", "/api/users/(\\d+)", this::delete);
        s.route("GET", "/api/users/(\\d+)/cities", r -> o("data", a(own(r).cities)));
        s.route("POST", "/api/users/(\\d+)/cities", this::addCity);
        s.route("PUT", "/api/users/(\\d+)/cities/(-?\\d+)", this::updateCity);
        s.route("DELETE", "/api/users/(\\d+)/cities/(-?\\d+)", this::deleteCity);
        s.route("POST", "/api/users/(\\d+)/gdpr", r -> gdprUser(r, true));
        s.route("DELETE", "/api/users/(\\d+)/gdpr", r -> gdprUser(r, false));
        s.route("POST", "/api/users/(\\d+)/gdpr/cities", this::gdprCityAdd);
        s.route("DELETE", "/api/users/(\\d+)/gdpr/cities/(-?\\d+)", this::gdprCityDelete);
        s.route("GET", "/api/users/(\\d+)/cities/(-?\\d+)/streets", r -> o("data", a(streets(own(r), r.groupInt(2)))));
        s.route("PUT", "/api/users/(\\d+)/cities/(-?\\d+)/streets", this::saveStreets);
        s.route("GET", "/api/users/(\\d+)/cities/(-?\\d+)/groups", r -> o("data", groupsJson(r.groupInt(2), userGroups(own(r), r.groupInt(2)))));
        s.route("PUT", "/api/users/(\\d+)/cities/(-?\\d+)/groups", this::saveGroups);
        s.route("GET", "/api/cities/(-?\\d+)/groups", r -> o("data", groupsJson(r.groupInt(1), null)));
        s.route("POST", "/api/users/(\\d+)/phone-validation", r -> phoneValidation(r, "u:" + own(r).id));
        s.route("POST", "/api/users/(\\d+)/phone-validation/verify", r -> phoneValidationVerify(r, "u:" + own(r).id));
        s.route("POST", "/api/phone-validation", r -> phoneValidation(r, r.requirePrincipal().actor()));
        s.route("POST", "/api/phone-validation/verify", r -> phoneValidationVerify(r, r.requirePrincipal().actor()));
        s.route("POST", "/api/users/(\\d+)/reports", this::linkReport);
        s.route("GET", "/api/cities/lookup", this::cityLookup);
        // older device-hash registration
        s.route("POST", "/api/user/register/?", this::hashRegister);
        s.route("POST", "/api/user/phoneCode/?", this::hashPhoneCode);
        s.route("POST", "/api/user/validatePhoneCode/?", this::hashValidatePhoneCode);
        s.route("POST", "/api/user/setPhone/?", this::hashSetPhone);
        s.route("POST", "/api/user/setStreet/?", this::hashSetStreet);
        s.route("GET", "/api/user/additionalProvider/?", this::hashAdditionalProvider);
        // notifications
        s.route("GET", "/api/notifications", this::notifications);
        s.route("GET", "/api/notifications/unread-count", this::unreadCount);
        s.route("POST", "/api/notifications/read", this::markRead);
        s.route("POST", "/api/notifications/(\\d+)/delivered", this::delivered);
        // campaign server (api.townradio.example/api/)
        s.route("POST", "/api/session", this::session);
        s.route("GET", "/api/push-messages", this::pushMessages);
        s.route("GET", "/admin/api/push/open.php", this::openPush);
        // municipality feeds (citizen.town.example/api/v1/)
        s.route("GET", "/api/v1/info", this::municipalityInfo);
        s.route("GET", "/api/v1/organization-structure", r -> arr(municipality(), "organization"));
        s.route("GET", "/api/v1/calendar", this::municipalityCalendar);
    }

    // ---------------------------------------------------------------------------------------------
    // Users, used by the other parts too

    Collection<User> all() {
        return users.values();
    }

    User user(Integer id) {
        return id == null ? null : users.get(id);
    }

    User findByIdentity(String ident) {
        for (User user : users.values()) {
            if (ident.equals(user.phoneNumber) || ident.equals(user.email)) return user;
        }
        return null;
    }

    String userToken(User user) {
        return StandInServer.signToken(o("typ", "user", "sub", user.id, "cm", user.cmId), 30 * 24 * HOUR);
    }

    String signature(User user) {
        String name = (str(user.profile, "firstName", "") + " " + str(user.profile, "lastName", "")).trim();
        return name.isEmpty() ? "Uživatel " + user.id : name;
    }

    String deviceToken(User user) {
        return user.device == null ? null : str(user.device, "token", null);
    }

    void setDeviceToken(User user, String token) {
        if (user.device == null) user.device = o("platform", "FCM");
        user.device.addProperty("token", token);
    }

    JsonObject userJson(User user, boolean withJwt) {
        JsonObject json = o("id", user.id, "cmId", user.cmId, "phoneNumber", user.phoneNumber, "email", user.email);
        for (String key : PROFILE_KEYS) {
            json.add(key, user.profile.has(key) ? user.profile.get(key) : null);
        }
        for (String key : new String[]{"gpsSubscription", "mrNews", "police", "news", "zmapujto", "animalDetective", "lostAndFound", "praiseIt"}) {
            if (json.get(key).isJsonNull()) json.addProperty(key, 1);
        }
        if (json.get("rssNotifications").isJsonNull()) json.addProperty("rssNotifications", true);
        if (json.get("emailVerified").isJsonNull()) json.addProperty("emailVerified", user.email != null);
        json.add("device", o("platform", "FCM", "token", deviceToken(user) == null ? "" : deviceToken(user)));
        json.add("gdpr", o("data", a(java.util.Collections.singletonList(o("user", user.gdprUser, "userCity", a(user.gdprCities),
                "userCityCodes", a(user.gdprCodes))))));
        if (withJwt) json.add("jwt", o("data", o("token", userToken(user))));
        // unset fields are left out: the login screen reads phoneNumber with Gson's getAsString
        json.entrySet().removeIf(e -> e.getValue().isJsonNull());
        return json;
    }

    private User create(String phone, String email) {
        User user = new User();
        user.id = s.nextId();
        user.cmId = 500000 + user.id;
        user.phoneNumber = phone;
        user.email = email;
        users.put(user.id, user);
        notify(user.id, "Vítejte", "<p>Děkujeme za registraci. Zprávy z vašich obcí najdete na časové ose.</p>", o("html", true));
        return user;
    }

    User byCmId(int cmId) {
        for (User user : users.values()) if (user.cmId == cmId) return user;
        return null;
    }

    /** Adds a notification to a user's inbox (comments, responses, replies, issue comments). */
    void notify(int userId, String title, String text, JsonObject detail) {
        User user = users.get(userId);
        if (user == null) return;
        user.notifications.add(o("id", s.nextId(), "icon", "{origin}/img/notification.png", "title", title, "text", text,
                "sentAt", date(System.currentTimeMillis()), "read", false, "detail", detail));
    }

    /** The user the path names, who must be the caller. */
    private User own(Req r) {
        User user = users.get(r.groupInt(1));
        Principal p = r.requirePrincipal();
        if (p.isUser() && user != null && user.id == p.userId()) return user;
        if (user == null) throw new HttpError(404, "no user " + r.group(1));
        throw new HttpError(403, "MA-GTFO", "the token is not user " + user.id + "'s");
    }

    /** Phone / e-mail changes: 409 when another user has them. */
    private void setIdentity(User user, JsonObject body) {
        if (has(body, "phoneNumber") && !str(body, "phoneNumber", "").isEmpty()) {
            String phone = CoreApi.normalPhone(str(body, "phoneNumber", ""));
            if (phone == null) throw new HttpError(400, "MA-PHONE", "invalid phone number");
            User other = findByIdentity(phone);
            if (other != null && other != user) throw new HttpError(409, "CM-PHONE-NUMBER-TAKEN", "the phone number is taken");
            user.phoneNumber = phone;
        }
        if (has(body, "email") && !str(body, "email", "").isEmpty()) {
            String email = CoreApi.normalEmail(str(body, "email", ""));
            if (email == null) throw new HttpError(400, "MA-EMAIL", "invalid e-mail");
            User other = findByIdentity(email);
            if (other != null && other != user) throw new HttpError(409, "CM-EMAIL-TAKEN", "the e-mail is taken");
            user.email = email;
        }
    }

    private void applyProfile(User user, JsonObject body) {
        for (String key : PROFILE_KEYS) {
            // an empty value (as the app sends no gender) unsets the field
            if (body.has(key) && str(body, key, "").isEmpty()) user.profile.remove(key);
            else if (body.has(key)) user.profile.add(key, body.get(key));
        }
        JsonObject device = obj(body, "device");
        if (device != null) {
            user.device = device.deepCopy();
            if (!user.device.has("platform")) user.device.addProperty("platform", "FCM");
        }
    }

    private Object register(Req r) {
        Principal p = r.requirePrincipal();
        JsonObject body = r.json();
        User user;
        if (p.isUser()) {
            user = users.get(p.userId());
            if (user == null) throw new HttpError(401, "MA-MAYBGTFO", "the user of this token is gone");
        } else if ("registration".equals(p.type())) {
            String ident = str(p.claims, "phoneNumber", str(p.claims, "email", null));
            user = findByIdentity(ident);
            if (user == null) {
                user = ident.contains("@") ? create(null, ident) : create(ident, null);
            }
        } else if (validatedPhones.containsKey(p.actor())
                && validatedPhones.get(p.actor()).equals(CoreApi.normalPhone(str(body, "phoneNumber", "")))) {
            // a device that validated this phone signs up with it, or in as its user
            String phone = validatedPhones.remove(p.actor());
            user = findByIdentity(phone);
            if (user == null) user = create(phone, null);
        } else {
            throw new HttpError(401, "MA-MAYBGTFO", "verify the phone number or e-mail first (auth/login-verify)");
        }
        setIdentity(user, body);
        applyProfile(user, body);
        if (has(body, "email") && user.email != null && "registration".equals(p.type()) && user.email.equals(str(p.claims, "email", null))) {
            user.profile.addProperty("emailVerified", true);
        }
        return o("data", userJson(user, true));
    }

    private Object update(Req r) {
        User user = own(r);
        JsonObject body = r.json();
        setIdentity(user, body);
        applyProfile(user, body);
        return o("data", userJson(user, false));
    }

    private Object delete(Req r) {
        User user = own(r);
        users.remove(user.id);
        return new Res(204, "application/json", new byte[0]);
    }

    // ---------------------------------------------------------------------------------------------
    // City settings

    private JsonObject settingsJson(User user, JsonObject city, JsonObject sent, Integer subscriptionType) {
        JsonObject out = o("userId", user.id, "subscriptionType", subscriptionType, "externalId", str(sent, "externalId", null),
                "cityId", city.get("id"), "accountId", city.get("accountId"), "isAlias", bool(sent, "isAlias", false),
                "code", integer(sent, "code", integer(city, "code", 1)),
                "city", o("name", str(city, "name", ""), "logo", str(city, "logo", null), "modules", s.core.modules(city),
                        "customColorScheme", s.core.colorScheme(city)));
        return out;
    }

    private JsonObject findSettings(User user, int cityId, Integer code) {
        for (JsonObject settings : user.cities) {
            if (settings.get("cityId").getAsInt() == cityId && (code == null || integer(settings, "code", 1) == code)) return settings;
        }
        return null;
    }

    private void checkPrivateCode(JsonObject city, JsonObject body) {
        if (integer(city, "privateAccountMode", 0) == 2 && !str(city, "privateCode", "").equals(str(body, "privateAccountCode", null))) {
            throw new HttpError(401, "CM-PRIVATE-ACCOUNT", "wrong access code for this city");
        }
    }

    private void checkExternalId(User user, int cityId, String externalId) {
        if (externalId == null || externalId.isEmpty()) return;
        for (User other : users.values()) {
            if (other == user) continue;
            for (JsonObject settings : other.cities) {
                if (settings.get("cityId").getAsInt() == cityId && externalId.equals(str(settings, "externalId", null))) {
                    throw new HttpError(422, "CM-EXTERNAL-ID", "The external id has already been taken");
                }
            }
        }
    }

    private Object addCity(Req r) {
        User user = own(r);
        JsonObject body = r.json();
        Integer cityId = integer(body, "cityId");
        if (cityId == null) throw new HttpError(422, "'cityId' is required");
        JsonObject city = s.core.city(cityId == -2 ? 1 : cityId);
        checkPrivateCode(city, body);
        checkExternalId(user, cityId, str(body, "externalId", null));
        Integer code = integer(body, "code");
        JsonObject existing = findSettings(user, city.get("id").getAsInt(), code);
        JsonObject settings = settingsJson(user, city, body, integer(body, "subscriptionType", 2));
        if (existing != null) user.cities.set(user.cities.indexOf(existing), settings);
        else user.cities.add(settings);
        return o("data", a(java.util.Collections.singletonList(settings)));
    }

    private Object updateCity(Req r) {
        User user = own(r);
        JsonObject body = r.json();
        int cityId = r.groupInt(2);
        JsonObject existing = findSettings(user, cityId, integer(body, "code"));
        if (existing == null) existing = findSettings(user, cityId, null);
        if (existing == null) throw new HttpError(404, "user " + user.id + " has no settings for city " + cityId);
        JsonObject city = s.core.city(cityId);
        checkExternalId(user, cityId, str(body, "externalId", null));
        if (body.has("privateAccountCode")) checkPrivateCode(city, body);
        JsonObject settings = settingsJson(user, city, body, integer(body, "subscriptionType", integer(existing, "subscriptionType", 2)));
        user.cities.set(user.cities.indexOf(existing), settings);
        return o("data", a(java.util.Collections.singletonList(settings)));
    }

    private Object deleteCity(Req r) {
        User user = own(r);
        int cityId = r.groupInt(2);
        Integer code = r.q("code") != null ? Integer.valueOf(r.q("code")) : null;
        JsonObject existing = findSettings(user, cityId, code);
        if (existing == null) throw new HttpError(404, "user " + user.id + " has no settings for city " + cityId);
        user.cities.remove(existing);
        user.gdprCities.remove(cityId);
        if (bool(existing, "isAlias", false)) user.gdprCodes.remove(integer(existing, "code", 1));
        user.streets.remove(cityId);
        user.groups.remove(cityId);
        return o("data", a(user.cities));
    }

    private Object gdprUser(Req r, boolean on) {
        own(r).gdprUser = on;
        return new Res(204, "application/json", new byte[0]);
    }

    private Object gdprCityAdd(Req r) {
        User user = own(r);
        JsonObject body = r.json();
        if (bool(body, "isAlias", false)) {
            user.gdprCodes.add(integer(body, "code", 1));
        } else {
            Integer cityId = integer(body, "cityId");
            if (cityId == null) throw new HttpError(422, "'cityId' is required");
            s.core.city(cityId == -2 ? 1 : cityId);
            user.gdprCities.add(cityId);
        }
        return new Res(204, "application/json", new byte[0]);
    }

    private Object gdprCityDelete(Req r) {
        User user = own(r);
        if ("true".equals(r.q("isAlias"))) {
            user.gdprCodes.remove(r.q("code") != null ? Integer.valueOf(r.q("code")) : 1);
        } else {
            user.gdprCities.remove(r.groupInt(2));
        }
        return new Res(204, "application/json", new byte[0]);
    }

    // ---------------------------------------------------------------------------------------------
    // Streets and groups

    private JsonObject cityStreet(JsonObject city, int streetId) {
        for (JsonElement e : arr(city, "streets")) {
            if (e.getAsJsonObject().get("id").getAsInt() == streetId) return e.getAsJsonObject();
        }
        return null;
    }

    private List<JsonObject> streets(User user, int cityId) {
        List<JsonObject> list = user.streets.get(cityId);
        return list == null ? new ArrayList<JsonObject>() : list;
    }

    private Object saveStreets(Req r) {
        User user = own(r);
        int cityId = r.groupInt(2);
        JsonObject city = s.core.city(cityId);
        List<JsonObject> list = "true".equals(r.q("append")) ? new ArrayList<>(streets(user, cityId)) : new ArrayList<JsonObject>();
        for (JsonElement e : r.jsonArray()) {
            JsonObject sent = e.getAsJsonObject();
            Integer id = integer(sent, "id");
            JsonObject street = id == null ? null : cityStreet(city, id);
            if (street == null) throw new HttpError(422, "no street " + id + " in city " + cityId);
            list.removeIf(st -> st.get("id").getAsInt() == id);
            list.add(o("id", id, "name", street.get("name"), "houseNumber", str(sent, "houseNumber", null)));
        }
        user.streets.put(cityId, list);
        return o("data", a(list));
    }

    private Set<Integer> userGroups(User user, int cityId) {
        Set<Integer> groups = user.groups.get(cityId);
        Set<Integer> result = new LinkedHashSet<>();
        for (JsonElement e : arr(s.core.city(cityId), "groups")) {
            if (bool(e.getAsJsonObject(), "isRequired", false)) result.add(e.getAsJsonObject().get("id").getAsInt());
        }
        if (groups != null) result.addAll(groups);
        return result;
    }

    /** Groups of a city as MRUserGroup reads them; only the ids given, or all with null. */
    private JsonArray groupsJson(int cityId, Set<Integer> only) {
        JsonArray all = arr(s.core.city(cityId), "groups");
        Map<Integer, JsonObject> byId = new HashMap<>();
        for (JsonElement e : all) byId.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            JsonObject group = e.getAsJsonObject();
            if (only != null && !only.contains(group.get("id").getAsInt())) continue;
            JsonObject json = o("id", group.get("id"), "name", group.get("name"), "isRequired", bool(group, "isRequired", false));
            Integer parent = integer(group, "parentId");
            if (parent != null && byId.containsKey(parent)) {
                json.add("parentGroup", o("data", o("id", parent, "name", byId.get(parent).get("name"))));
            }
            out.add(json);
        }
        return out;
    }

    private Object saveGroups(Req r) {
        User user = own(r);
        int cityId = r.groupInt(2);
        Set<Integer> known = new HashSet<>();
        for (JsonElement e : arr(s.core.city(cityId), "groups")) known.add(e.getAsJsonObject().get("id").getAsInt());
        Set<Integer> groups = "true".equals(r.q("append")) && user.groups.containsKey(cityId)
                ? new LinkedHashSet<>(user.groups.get(cityId)) : new LinkedHashSet<Integer>();
        for (JsonElement e : r.jsonArray()) {
            int id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsInt() : e.getAsInt();
            if (!known.contains(id)) throw new HttpError(422, "no group " + id + " in city " + cityId);
            groups.add(id);
        }
        user.groups.put(cityId, groups);
        return o("data", groupsJson(cityId, userGroups(user, cityId)));
    }

    // ---------------------------------------------------------------------------------------------
    // Phone validation, reports, city lookup

    /** Sends a code to a phone number; the number is then set with the profile (PUT users/{id}). */
    private Object phoneValidation(Req r, String caller) {
        String phone = CoreApi.normalPhone(str(r.json(), "phoneNumber", null));
        if (phone == null) throw new HttpError(400, "MA-PHONE", "invalid phone number");
        s.core.sendCode("phone:" + caller, phone);
        return new Res(204, "application/json", new byte[0]);
    }

    private Object phoneValidationVerify(Req r, String caller) {
        JsonObject body = r.json();
        String phone = CoreApi.normalPhone(str(body, "phoneNumber", null));
        if (phone == null || !s.core.checkCode("phone:" + caller, phone, str(body, "code", null))) {
            throw new HttpError(403, "MA-CODE", "wrong or expired code");
        }
        validatedPhones.put(caller, phone);
        return new Res(204, "application/json", new byte[0]);
    }

    private Object linkReport(Req r) {
        User user = own(r);
        String reportId = StandInServer.required(r.json(), "reportId");
        if (!s.reports.mapReportExists(reportId)) throw new HttpError(404, "no report " + reportId);
        user.reports.add(reportId);
        return new Res(204, "application/json", new byte[0]);
    }

    private Object cityLookup(Req r) {
        String zip = r.q("zipCode") == null ? "" : r.q("zipCode").replace(" ", "");
        String name = CoreApi.fold(r.q("name"));
        String locality = CoreApi.fold(r.q("locality"));
        for (JsonObject city : s.core.cities.values()) {
            if (!zip.isEmpty() && zip.equals(str(city, "zip", "").replace(" ", ""))) return o("providerId", city.get("id"));
        }
        for (JsonObject city : s.core.cities.values()) {
            String cityName = CoreApi.fold(str(city, "name", ""));
            if (city.get("id").getAsInt() != 1 && (cityName.equals(name) || (!locality.isEmpty() && cityName.equals(locality)))) {
                return o("providerId", city.get("id"));
            }
        }
        throw new HttpError(404, "no city for that place");
    }

    // ---------------------------------------------------------------------------------------------
    // Older device-hash registration

    private User byHash(String hash) {
        if (hash == null || hash.isEmpty()) return null;
        for (User user : users.values()) if (hash.equals(user.hash)) return user;
        return null;
    }

    private User hashUser(JsonObject body) {
        Integer userId = integer(body, "userId");
        User user = userId != null ? users.get(userId) : byHash(str(body, "hash", null));
        if (user == null) throw new HttpError(404, "no user for that hash");
        return user;
    }

    private Object hashRegister(Req r) {
        JsonObject body = r.json();
        String hash = StandInServer.required(body, "hash");
        User user = byHash(hash);
        if (user == null) {
            user = create(null, null);
            user.hash = hash;
        }
        JsonObject device = obj(body, "device");
        if (device != null) applyProfile(user, o("device", device));
        Integer providerId = integer(body, "providerId");
        if (providerId != null && providerId > 0 && findSettings(user, providerId, null) == null) {
            user.cities.add(settingsJson(user, s.core.city(providerId), new JsonObject(), 1));
        }
        Integer additional = integer(body, "additionalProviderId");
        if (additional != null && additional > 0) {
            s.core.city(additional);
            user.additionalProviderId = additional;
        }
        return o("data", userJson(user, true));
    }

    private Object hashPhoneCode(Req r) {
        JsonObject body = r.json();
        String hash = StandInServer.required(body, "hash");
        String phone = CoreApi.normalPhone(str(body, "phoneNumber", null));
        if (phone == null) throw new HttpError(400, "MA-PHONE", "invalid phone number");
        s.core.sendCode("hash:" + hash, phone);
        return o("status", true);
    }

    private Object hashValidatePhoneCode(Req r) {
        JsonObject body = r.json();
        String phone = CoreApi.normalPhone(str(body, "phoneNumber", null));
        boolean ok = phone != null && s.core.checkCode("hash:" + StandInServer.required(body, "hash"), phone, str(body, "code", null));
        return o("status", ok);
    }

    private Object hashSetPhone(Req r) {
        JsonObject body = r.json();
        User user = hashUser(body);
        if (CoreApi.normalPhone(str(body, "phoneNumber", null)) == null) throw new HttpError(400, "MA-PHONE", "invalid phone number");
        setIdentity(user, o("phoneNumber", str(body, "phoneNumber", null)));
        return o("status", true);
    }

    private Object hashSetStreet(Req r) {
        JsonObject body = r.json();
        User user = hashUser(body);
        Integer cityId = integer(body, "providerId");
        Integer streetId = integer(body, "streetId");
        if (cityId == null || streetId == null) throw new HttpError(422, "'providerId' and 'streetId' are required");
        JsonObject street = cityStreet(s.core.city(cityId), streetId);
        if (street == null) throw new HttpError(422, "no street " + streetId + " in city " + cityId);
        List<JsonObject> list = new ArrayList<>(streets(user, cityId));
        list.removeIf(st -> st.get("id").getAsInt() == streetId);
        list.add(0, o("id", streetId, "name", street.get("name"), "houseNumber", null));
        user.streets.put(cityId, list);
        return o("status", true);
    }

    private Object hashAdditionalProvider(Req r) {
        User user = byHash(r.q("hash"));
        return o("providerId", user == null || user.additionalProviderId == null ? 0 : user.additionalProviderId);
    }

    // ---------------------------------------------------------------------------------------------
    // Notifications

    private User inboxUser(Req r) {
        Principal p = r.principal();
        User user = p != null && p.isUser() ? users.get(p.userId()) : null;
        if (user == null && r.header("User-Id") != null && !r.header("User-Id").isEmpty()) {
            try {
                user = users.get(Integer.valueOf(r.header("User-Id")));
            } catch (NumberFormatException e) {
                user = null;
            }
        }
        if (user == null) throw new HttpError(401, "MA-MAYBGTFO", "notifications need a signed-in user");
        return user;
    }

    private Object notifications(Req r) {
        User user = inboxUser(r);
        List<JsonObject> list = new ArrayList<>(user.notifications);
        java.util.Collections.reverse(list);
        int pageNo = r.q("page") != null ? Math.max(1, Integer.parseInt(r.q("page"))) : 1;
        int perPage = r.q("perPage") != null ? Math.max(1, Integer.parseInt(r.q("perPage"))) : 20;
        List<JsonObject> items = StandInServer.page(list, pageNo, perPage);
        return o("data", a(items), "meta", pagination(list.size(), items.size(), perPage, pageNo));
    }

    private Object unreadCount(Req r) {
        int count = 0;
        for (JsonObject n : inboxUser(r).notifications) if (!n.get("read").getAsBoolean()) count++;
        return o("data", o("count", count));
    }

    private Object markRead(Req r) {
        User user = inboxUser(r);
        List<Integer> ids = ints(r.json(), "ids");
        if (ids == null) throw new HttpError(422, "'ids' is required");
        int marked = 0;
        for (JsonObject n : user.notifications) {
            if (ids.contains(n.get("id").getAsInt()) && !n.get("read").getAsBoolean()) {
                n.addProperty("read", true);
                marked++;
            }
        }
        return o("data", o("marked", marked));
    }

    private Object delivered(Req r) {
        int id = r.groupInt(1);
        boolean known = false;
        for (User user : users.values()) {
            for (JsonObject n : user.notifications) known |= n.get("id").getAsInt() == id;
        }
        if (!known) throw new HttpError(404, "no notification " + id);
        Set<String> by = deliveredPushes.get(id);
        if (by == null) deliveredPushes.put(id, by = new HashSet<>());
        by.add(r.actor());
        return o("data", o("id", id, "deliveries", by.size()));
    }

    // ---------------------------------------------------------------------------------------------
    // Campaign server: session and its message list (campaign messages of the providers)

    private Object session(Req r) {
        JsonObject body = r.json();
        String hash = str(body, "userHash", "");
        String userId = str(body, "userId", "");
        if (hash.isEmpty() && userId.isEmpty()) throw new HttpError(401, "userHash or userId is required");
        return o("data", o("token", StandInServer.signToken(o("typ", "campaign", "hash", hash, "uid", userId), 24 * HOUR)));
    }

    private Object pushMessages(Req r) {
        String hash = r.q("hash") == null ? "" : r.q("hash");
        String provider = r.q("providerId");
        String type = r.q("type");
        int offset = r.q("offset") != null ? Math.max(0, Integer.parseInt(r.q("offset"))) : 0;
        int count = r.q("count") != null ? Math.max(1, Integer.parseInt(r.q("count"))) : 20;
        Set<String> opened = openedMessages.containsKey(hash) ? openedMessages.get(hash) : new HashSet<String>();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(s.seed, "campaigns")) {
            JsonObject c = e.getAsJsonObject();
            String messageType = str(c, "messageType", "app");
            if (provider != null && !provider.equals(str(c, "providerId", ""))) continue;
            if (type != null && !type.equals(messageType)) continue;
            String pid = "c" + str(c, "id", "");
            list.add(o("id", c.get("id"), "message", str(c, "title", ""), "campaignId", str(c, "id", null),
                    "visitedProviderId", str(c, "providerId", null), "pid", pid, "type", messageType,
                    "date", date(seededTime(c, System.currentTimeMillis())), "status", opened.contains(pid) ? "read" : "unread"));
        }
        list.sort((x, y) -> str(y, "date", "").compareTo(str(x, "date", "")));
        List<JsonObject> items = offset >= list.size() ? new ArrayList<JsonObject>() : list.subList(offset, Math.min(list.size(), offset + count));
        return o("messages", a(items));
    }

    private Object openPush(Req r) {
        String pid = r.q("pid");
        String hash = r.q("hash") == null ? "" : r.q("hash");
        if (pid == null) throw new HttpError(422, "'pid' is required");
        Set<String> opened = openedMessages.get(hash);
        if (opened == null) openedMessages.put(hash, opened = new HashSet<>());
        opened.add(pid);
        return o("status", true, "pid", pid);
    }

    // ---------------------------------------------------------------------------------------------
    // Municipality feeds

    private JsonObject municipality() {
        JsonObject m = obj(s.seed, "municipality");
        return m == null ? new JsonObject() : m;
    }

    private static Res xml(String body) {
        return Res.text(200, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    private Object municipalityInfo(Req r) {
        JsonObject m = municipality();
        StringBuilder x = new StringBuilder("<rss version=\"2.0\"><channel><title>").append(escapeXml(str(m, "title", "")))
                .append("</title><link>").append(escapeXml(str(m, "link", ""))).append("</link><description>")
                .append(escapeXml(str(m, "description", ""))).append("</description></channel>");
        for (JsonElement e : arr(m, "info")) {
            JsonObject item = e.getAsJsonObject();
            x.append("<item><title>").append(escapeXml(str(item, "title", ""))).append("</title><link>")
                    .append(escapeXml(str(item, "link", ""))).append("</link><description>")
                    .append(escapeXml(str(item, "description", ""))).append("</description><pubDate>")
                    .append(escapeXml(date(seededTime(item, System.currentTimeMillis())))).append("</pubDate></item>");
        }
        return xml(x.append("</rss>").toString().replace("{origin}", r.origin));
    }

    private Object municipalityCalendar(Req r) {
        long now = System.currentTimeMillis();
        StringBuilder x = new StringBuilder("<events>");
        for (JsonElement e : arr(municipality(), "calendar")) {
            JsonObject ev = e.getAsJsonObject();
            // An event starts at 8 o'clock of its day, so a one-day event stays within that day
            // whatever the hour of the run.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(seededTime(ev, now));
            day.set(Calendar.HOUR_OF_DAY, 8);
            day.set(Calendar.MINUTE, 0);
            long start = day.getTimeInMillis();
            Double hours = StandInServer.dbl(ev, "durationHours");
            long end = start + (long) ((hours == null ? 2 : hours) * HOUR);
            String image = str(ev, "image", "event");
            x.append("<event id=\"").append(ev.get("id").getAsInt()).append("\"><name>").append(escapeXml(str(ev, "name", "")))
                    .append("</name><anotation>").append(escapeXml(str(ev, "anotation", ""))).append("</anotation><description>")
                    .append(escapeXml(str(ev, "description", ""))).append("</description><url>").append(escapeXml(str(ev, "url", "")))
                    .append("</url><date_time><start id=\"1\">").append(date(start)).append("</start><end id=\"1\">").append(date(end))
                    .append("</end></date_time><photogalery><image_full size_x=\"64\" size_y=\"64\" id=\"1\">")
                    .append(escapeXml(r.origin + "/img/" + image + ".png")).append("</image_full><image_thumb size_x=\"64\" size_y=\"64\" id=\"1\">")
                    .append(escapeXml(r.origin + "/img/" + image + ".png")).append("</image_thumb></photogalery><place>");
            JsonArray gps = arr(ev, "gps");
            if (gps.size() == 2) {
                x.append("<gps s=\"x\">").append(gps.get(1).getAsString()).append("</gps><gps s=\"y\">").append(gps.get(0).getAsString()).append("</gps>");
            }
            x.append("<name_place lang=\"cs\">").append(escapeXml(str(ev, "place", ""))).append("</name_place></place></event>");
        }
        return xml(x.append("</events>").toString().replace("{origin}", r.origin));
    }
}
