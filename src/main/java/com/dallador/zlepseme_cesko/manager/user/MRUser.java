/*
 * MRUser holds one user's profile, notification settings, GDPR consent lists, followed cities and
 * push and JWT tokens. Server JSON is read into the fields by fillProperties, and
 * getRegistrationJSON and getSaveJSON build the request bodies sent back. toGsonString and
 * fromGsonString store and restore the whole object as one Gson string. The push token also lives
 * in shared preferences with a last-write time; pushToken uses that state to decide whether to
 * store the token only locally or also update the server. The city methods pick a main city from
 * the followed list and map a stored preference onto a city or a special entry.
 */
package com.dallador.zlepseme_cesko.manager.user;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MRUser {
    /**
     * pushToken treats a user whose id is still 1 as not known to the server and only stores the
     * token locally.
     */
    private int id = 1;
    private int cmId = 1;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String gender = null;
    private String email;
    private Date birthday;
    private boolean emailVerified = false;
    @Deprecated
    private String fbToken = null;
    /**
     * Settings flags are stored as ints; gpsSubscription is kept at 0 or 1 by fillProperties and
     * its setter, while the other flags take whatever int the server or a setter gives.
     */
    private int settingsGpsSubscription = 1;
    private int settingsMrNews = 1;
    private int settingsPolice = 1;
    private int settingsNews = 0;
    private int settingsZmapujto = 0;
    private int settingsAnimalDetective = 1;
    private int settingsLostAndFound = 0;
    private int settingsPraiseIt = 1;
    private boolean rssNotifications = false;
    public boolean demoUser = false;
    public boolean gdprEnabled = false;
    /**
     * gdprCities is matched against city ids and gdprAliasCities against the gdprCode of alias
     * cities in containtsGDPRCity.
     */
    public ArrayList<Integer> gdprCities = new ArrayList<>();
    public ArrayList<Integer> gdprAliasCities = new ArrayList<>();
    public String pushToken;
    /**
     * Filled by addCity or replaced by setCities, and read by mainCity and selectedDefaultCity.
     */
    List<MRCitySettings> cities = new ArrayList<>();
    public String jwtToken;


    public MRUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        // Both phone constructors copy the current token from ManagerUser; the three-argument
        // constructor does not, so the JSON builders later fall back to the token in preferences.
        this.pushToken = ManagerUser.getInstance().getGcmToken();
    }

    public MRUser(String phoneNumber, String email) {
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.pushToken = ManagerUser.getInstance().getGcmToken();
    }

    public MRUser(String email, String firstName, String gender) {
        this.email = email;
        this.firstName = firstName;
        this.gender = gender;
    }

    /**
     * Expects the server wrapper with a "data" object; without it the exception is printed and the
     * user keeps its field defaults.
     */
    public MRUser(JSONObject jsonObject) {
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            fillProperties(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * id and cmId use getInt, so if either key is missing the JSONException jumps to the catch and
     * every later field stays unchanged. Most other fields pass their current value as the
     * fallback. gender falls back to null instead, so a reply without "sex" clears it.
     */
    public void fillProperties(JSONObject data) {
        try {
            this.id = data.getInt("id");
            this.cmId = data.getInt("cmId");
            this.firstName = UtilJson.getString(data, "firstName", this.firstName);
            this.lastName = UtilJson.getString(data, "lastName", this.lastName);
            this.phoneNumber = UtilJson.getString(data, "phoneNumber", this.phoneNumber);
            this.email = UtilJson.getString(data, "email", this.email);
            this.fbToken = UtilJson.getString(data, "fbToken", this.fbToken);
            this.emailVerified = UtilJson.getBoolean(data, "emailVerified", this.emailVerified);
            this.gender = UtilJson.getString(data, "sex", null);
            // birthday is parsed as yyyy-MM-dd, e.g. "1990-05-17"; if parsing fails the previous
            // birthday is kept.
            String bd = UtilJson.getString(data, "birthday", null);
            if (bd != null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    this.birthday = format.parse(bd);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Any nonzero value collapses to 1, e.g. 5 gives 1 and 0 gives 0, which keeps
            // isSettingsGpsSubscription consistent.
            this.settingsGpsSubscription = UtilJson.getInt(data, "gpsSubscription", this.settingsGpsSubscription) != 0 ? 1 : 0;
            this.settingsMrNews = UtilJson.getInt(data, "mrNews", this.settingsMrNews);
            this.settingsPolice = UtilJson.getInt(data, "police", this.settingsPolice);
            this.settingsNews = UtilJson.getInt(data, "news", this.settingsNews);
            this.settingsZmapujto = UtilJson.getInt(data, "zmapujto", this.settingsZmapujto);
            this.settingsAnimalDetective = UtilJson.getInt(data, "animalDetective", this.settingsAnimalDetective);
            this.settingsLostAndFound = UtilJson.getInt(data, "lostAndFound", this.settingsLostAndFound);
            this.settingsPraiseIt = UtilJson.getInt(data, "praiseIt", this.settingsPraiseIt);
            this.rssNotifications = UtilJson.getBoolean(data, "rssNotifications", this.rssNotifications);

            // Expected shape is gdpr.data[0] with "user", "userCity" and "userCityCodes", and only
            // the first array element is read. The lists are replaced only when the incoming array
            // is non-empty, so an empty or absent array keeps the old entries. A non-numeric
            // element makes getInt throw, which skips the device and jwt parts below.
            JSONObject gdpr = UtilJson.getJSONObject(data, "gdpr");
            if (gdpr != null) {
                JSONArray dataGdpr = UtilJson.getJSONArray(gdpr, "data");
                if (dataGdpr != null && dataGdpr.length() > 0) {
                    gdpr = dataGdpr.getJSONObject(0);
                    this.gdprEnabled = UtilJson.getBoolean(gdpr, "user", this.gdprEnabled);

                    JSONArray cities = UtilJson.getJSONArray(gdpr, "userCity");
                    if (cities != null && cities.length() > 0) {
                        gdprCities.clear();
                        for (int i = 0; i < cities.length(); i++) {
                            Integer city = cities.getInt(i);
                            gdprCities.add(city);
                        }
                    }
                    JSONArray aliasCities = UtilJson.getJSONArray(gdpr, "userCityCodes");
                    if (aliasCities != null && aliasCities.length() > 0) {
                        gdprAliasCities.clear();
                        for (int i = 0; i < aliasCities.length(); i++) {
                            Integer city = aliasCities.getInt(i);
                            gdprAliasCities.add(city);
                        }
                    }

                }

            }

            JSONObject device = UtilJson.getJSONObject(data, "device");
            if (device != null) {
                String platform = UtilJson.getString(device, "platform", null);
                String token = UtilJson.getString(device, "token", null);
                // The token is adopted only for the "FCM" platform. An empty token string sets
                // pushToken to null, and other platforms leave it unchanged.
                if (platform != null && platform.equals("FCM") && token != null) {
                    this.pushToken = (token.length() > 0) ? token : null;
                }
            }

            // The JWT is read from jwt.data.token; an absent "jwt" or "data" keeps the previous
            // jwtToken.
            JSONObject jwt = UtilJson.getJSONObject(data, "jwt");
            if (jwt != null) {
                JSONObject jwtData = UtilJson.getJSONObject(jwt, "data");
                if (jwtData != null) {
                    this.jwtToken = UtilJson.getString(jwtData,"token",null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No check for a city already in the list, so adding the same city twice gives two entries.
     */
    public void addCity(City city) {
        MRCitySettings mrCitySettings = new MRCitySettings(city, true);
        this.cities.add(mrCitySettings);
    }

    /**
     * With default_city false, the method returns the city with the lowest subscriptionType.
     * Because the comparison is strict, the first one wins on ties; e.g. types 2, 0, 0 give the
     * second entry. With true, it returns the first resident or demoUser city and otherwise null,
     * as mainCity is never assigned on that path. An empty list gives null either way.
     */
    public MRCitySettings mainCity(boolean default_city) {
        MRCitySettings mainCity = default_city ? null : null;
        for (MRCitySettings city : cities) {
            if (!default_city) {
                if (mainCity == null || mainCity.subscriptionType > city.subscriptionType) {
                    mainCity = city;
                    continue;
                }
            } else if (city.isResident() || city.demoUser) {
                return city;
            }
        }

        return mainCity;
    }

    public MRCitySettings selectedDefaultCity(Context context) {
        int selectedDefaultCity = ApplicationMobileRadio.getSharedPreferences(context).getInt("selectedDefaultCity", -100);
        // -100 UNSET
        // -2 All country
        // -200 My following cities

//        WARN ak nieje city tak all country
        MRCitySettings mainCity = mainCity(false);
        // With no followed city, the stored choice is overridden and the whole-country entry is
        // returned.
        if (mainCity == null) {
            selectedDefaultCity = -2;
        }

        if (selectedDefaultCity == -100) {
            return mainCity;
        } else if (selectedDefaultCity == -2) {
            return MRCitySettings.createWholeCountry(this.demoUser);
        } else if (selectedDefaultCity == -200) {
            return MRCitySettings.createMyFollowingCity();
        } else {
            // A stored id that matches no followed city, e.g. 42 when no city has id 42, falls
            // through to the main city below.
            for (MRCitySettings citySettings : cities) {
                if (citySettings.getCityId() == selectedDefaultCity) {
                    return citySettings;
                }
            }
        }
        return mainCity;
    }

    public JSONObject getRegistrationJSON() {
        JSONObject jObject = new JSONObject();
        // A missing token is filled from preferences so a user built without one still registers a
        // device.
        if (this.pushToken == null && getPushToken(ApplicationMobileRadio.appContext) != null) {
            this.pushToken = getPushToken(ApplicationMobileRadio.appContext);
        }

        // Null strings are sent as "" so these keys are always present in the body.
        UtilJson.put(jObject, "phoneNumber", this.phoneNumber != null ? this.phoneNumber : "");
        UtilJson.put(jObject, "email", this.email != null ? this.email : "");
        UtilJson.put(jObject, "emailVerified", this.emailVerified);
        UtilJson.put(jObject, "fbToken", this.fbToken != null ? this.fbToken : "");

        // The device block, with platform, maker, model and OS release, is sent only when a token
        // is known.
        if (this.pushToken != null) {
            JSONObject device = new JSONObject();
            UtilJson.put(device, "platform", "FCM");
            UtilJson.put(device, "brand", Build.MANUFACTURER);
            UtilJson.put(device, "model", Build.MODEL);
            UtilJson.put(device, "osVersion", Build.VERSION.RELEASE);
            UtilJson.put(device, "token", this.pushToken);
            UtilJson.put(jObject, "device", device);
        }

        return jObject;
    }

    public JSONObject getSaveJSON() {
        JSONObject jObject = new JSONObject();

        UtilJson.put(jObject, "id", this.id);
        UtilJson.put(jObject, "cmId", this.cmId);

        UtilJson.put(jObject, "firstName", this.firstName);
        UtilJson.put(jObject, "lastName", this.lastName);

        // Unlike firstName, lastName and fbToken, these strings are sent as "" when null.
        UtilJson.put(jObject, "phoneNumber", this.phoneNumber != null ? this.phoneNumber : "");
        UtilJson.put(jObject, "email", this.email != null ? this.email : "");
        UtilJson.put(jObject, "emailVerified", this.emailVerified);
        UtilJson.put(jObject, "sex", this.gender != null ? this.gender : "");
        UtilJson.put(jObject, "fbToken", this.fbToken);

        UtilJson.put(jObject, "gpsSubscription", this.settingsGpsSubscription);
        UtilJson.put(jObject, "mrNews", this.settingsMrNews);
        UtilJson.put(jObject, "police", this.settingsPolice);
        UtilJson.put(jObject, "news", this.settingsNews);
        UtilJson.put(jObject, "zmapujto", this.settingsZmapujto);
        UtilJson.put(jObject, "animalDetective", this.settingsAnimalDetective);
        UtilJson.put(jObject, "lostAndFound", this.settingsLostAndFound);
        UtilJson.put(jObject, "praiseIt", this.settingsPraiseIt);
        UtilJson.put(jObject, "rssNotifications", this.rssNotifications);

        // "birthday" is first set to JSON null so the key is present even without a date; it is
        // overwritten when a birthday exists.
        UtilJson.put(jObject, "birthday", JSONObject.NULL);
        if (this.birthday != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDateandTime = sdf.format(this.birthday);
            UtilJson.put(jObject, "birthday", currentDateandTime);
        }

        if (this.pushToken == null && getPushToken(ApplicationMobileRadio.appContext) != null) {
            this.pushToken = getPushToken(ApplicationMobileRadio.appContext);
        }

        if (this.pushToken != null) {
            JSONObject device = new JSONObject();
            UtilJson.put(device, "platform", "FCM");
            UtilJson.put(device, "brand", Build.MANUFACTURER);
            UtilJson.put(device, "model", Build.MODEL);
            UtilJson.put(device, "osVersion", Build.VERSION.RELEASE);
            UtilJson.put(device, "token", this.pushToken);
            UtilJson.put(jObject, "device", device);
        }

        // The GDPR part is written in the same gdpr.data[0] shape that fillProperties reads, so a
        // save and parse round trip keeps the flag and both lists.
        JSONObject userConfiguration = new JSONObject();
        UtilJson.put(userConfiguration, "user", this.gdprEnabled);

        JSONArray userCity = new JSONArray();
        for (Integer city : this.gdprCities) {
            userCity.put(city);
        }

        JSONArray userCityCodes = new JSONArray();
        for (Integer city : this.gdprAliasCities) {
            userCityCodes.put(city);
        }

        UtilJson.put(userConfiguration, "userCity", userCity);
        UtilJson.put(userConfiguration, "userCityCodes", userCityCodes);

        JSONObject gdprObject = new JSONObject();
        JSONArray gdprArray = new JSONArray();
        gdprArray.put(userConfiguration);
        UtilJson.put(gdprObject, "data", gdprArray);
        UtilJson.put(jObject, "gdpr", gdprObject);

        return jObject;
    }

    public String toGsonString() {
        // Gson writes every non-transient field, including both tokens and the followed cities,
        // into one string.
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);
        return jsonString;
    }

    public static MRUser fromGsonString(String jsonString) {
        // Returns null for null input or malformed JSON instead of throwing.
        if (jsonString != null) {
            Gson gson = new Gson();
            try {
                MRUser user = gson.fromJson(jsonString, MRUser.class);
                return user;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private final static String PUSH_TOKEN = "PUSH_TOKEN";
    /**
     * Key for the time in milliseconds of the last local token write, read by pushTokenNeedsPing.
     */
    private final static String PUSH_TOKEN_UPDATE = "PUSH_TOKEN.update";

    public static String getPushToken(Context context) {
        return ApplicationMobileRadio.getSharedPreferences(context).getString(PUSH_TOKEN, null);
    }

    private static void setPushToken(String pushToken, Context context) {
        // Every local write also stamps the current time, which restarts the seven-day window.
        ApplicationMobileRadio.getSharedPreferences(context).edit().putString(PUSH_TOKEN, pushToken).putLong(PUSH_TOKEN_UPDATE, (new Date()).getTime()).apply();
    }

    public static void pushToken(final String gcmToken, final Context context) {

        // A null token is ignored, so the stored token and its timestamp stay as they were.
        if (gcmToken == null) {
            return;
        }

        // Without a user, or while the id is still 1, the token is only saved locally, and the
        // server learns it through the device block when the user is next sent.
        final MRUser user = ManagerUser.getInstance().user;
        if (user == null || user.getId() == 1) {
            setPushToken(gcmToken, context);
            return;
        }

        final String currentToken = getPushToken(context);
        // The server is contacted only when no token was stored, the token changed, or the last
        // write is at least seven days old. Otherwise the call does nothing.
        if (currentToken == null || !currentToken.equals(gcmToken) || pushTokenNeedsPing(context)) {
            // Preferences are updated before the server call, so a failed update still leaves the
            // new token and time stored locally.
            setPushToken(gcmToken, context);

            user.pushToken = gcmToken;
            ManagerUser.getInstance().updateUser(user, new Callback<MRUser>() {
                @Override
                public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                    Log.d("MRUser.setPushToken", response.toString());
                    // After the update, a missing previous token or a stale one leads to a ping,
                    // and a changed token reports both the old and the new value.
                    if (currentToken == null || pushTokenNeedsPing(context)) {
                        ApiManager.getInstance().pingCurrentPushToken(gcmToken, null);
                    } else if (currentToken != null && !currentToken.equals(gcmToken)) {
                        ApiManager.getInstance().changedCurrentPushToken(currentToken, gcmToken, null);
                    }
                }

                @Override
                public void onFailure(Call<MRUser> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * A missing timestamp counts as needing a ping. Otherwise the elapsed days are floored, so 6
     * days 23 hours gives 6 and false, while 7 days gives true.
     */
    private static boolean pushTokenNeedsPing(Context context) {
        long pushTokenLastUpdate = ApplicationMobileRadio.getSharedPreferences(context).getLong(PUSH_TOKEN_UPDATE, 0);
        if (pushTokenLastUpdate != 0) {
            long now = (new Date()).getTime();
            long diff = now - pushTokenLastUpdate;
            long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
            return diffDays >= 7;
        }
        return true;
    }

    public boolean detailWarningRequired() {
        // Returns false only when the phone is non-empty, differs from the application's default
        // phone value, and an email is set. A user with a real phone but an empty email still gets
        // true.
        if (this.phoneNumber != null && this.phoneNumber.isEmpty() == false && (ApplicationMobileRadio.mPhoneDefaultValue == null || !ApplicationMobileRadio.mPhoneDefaultValue.equals(this.phoneNumber))) {
            if (this.email != null && this.email.isEmpty() == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Priority: first and last name when a last name exists, else the email, else the phone, else
     * "". With a null first name only the last name is used.
     */
    public String getSignature() {
        String signature = "";

        if (this.lastName != null && !this.lastName.isEmpty()) {
            if (this.firstName != null) {
                signature += this.firstName + " ";
            }
            signature += this.lastName;
        } else if (this.email != null && !this.email.isEmpty()) {
            signature += this.email;
        } else if (this.phoneNumber != null) {
            signature += this.phoneNumber;
        }

        return signature;
    }

    public boolean containtsGDPRCity(MRCitySettings city) {
        // Alias cities are looked up by their gdprCode in the alias list; all others by city id in
        // gdprCities.
        if (city.isAlias){
            return this.gdprAliasCities.contains(city.gdprCode);
        }
        return this.gdprCities.contains(city.getCityId());

    }
    // =============== Get & set
    public String getFullName() {
        // Returns null when both names are null, unlike getSignature, which returns "".
        String fullName = null;
        if (this.firstName != null)
            fullName = this.firstName;
        if (this.lastName != null) {
            if (fullName != null) {
                fullName += " " + this.lastName;
            } else {
                fullName = this.lastName;
            }
        }
        return fullName;
    }

    public void setGender(Boolean male) {
        // true gives "M" and false "F", the codes saved under "sex"; null clears the gender.
        if (male != null) {
            this.gender = male ? "M" : "F";
        } else {
            this.gender = null;
        }
    }

    public void checkPushToken(MRUser user) {
        // Copies the other user's token only when this one has none, so an existing token is never
        // overwritten.
        if (this.pushToken == null && user.pushToken != null) {
            this.pushToken = user.pushToken;
        }
    }

    /// =============================================================================================
    // SETTERS & GETTERS

    public Date getBirthday() {
        return birthday;
    }

    public List<MRCitySettings> getCities() {
        // Returns the live list, so changes made through it affect mainCity and
        // selectedDefaultCity.
        return cities;
    }

    public int getCmId() {
        return cmId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public int getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean getRssNotifications() {
        return rssNotifications;
    }

    public int getSettingsAnimalDetective() {
        return settingsAnimalDetective;
    }

    public int getSettingsLostAndFound() {
        return settingsLostAndFound;
    }

    public int getSettingsMrNews() {
        return settingsMrNews;
    }

    public int getSettingsNews() {
        return settingsNews;
    }

    public int getSettingsPolice() {
        return settingsPolice;
    }

    public int getSettingsPraiseIt() {
        return settingsPraiseIt;
    }

    public int getSettingsZmapujto() {
        return settingsZmapujto;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isSettingsGpsSubscription() {
        // True only for exactly 1; the setter and fillProperties keep the value at 0 or 1.
        return settingsGpsSubscription == 1;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setCities(List<MRCitySettings> cities) {
        this.cities = cities;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRssNotifications(boolean rssNotifications) {
        this.rssNotifications = rssNotifications;
    }

    public void setSettingsAnimalDetective(int settingsAnimalDetective) {
        this.settingsAnimalDetective = settingsAnimalDetective;
    }

    public void setSettingsGpsSubscription(boolean settingsGpsSubscription) {
        this.settingsGpsSubscription = settingsGpsSubscription ? 1 : 0;
    }

    public void setSettingsLostAndFound(int settingsLostAndFound) {
        this.settingsLostAndFound = settingsLostAndFound;
    }

    public void setSettingsMrNews(int settingsMrNews) {
        this.settingsMrNews = settingsMrNews;
    }

    public void setSettingsNews(int settingsNews) {
        this.settingsNews = settingsNews;
    }

    public void setSettingsPolice(int settingsPolice) {
        this.settingsPolice = settingsPolice;
    }

    public void setSettingsPraiseIt(int settingsPraiseIt) {
        this.settingsPraiseIt = settingsPraiseIt;
    }

    public void setSettingsZmapujto(int settingsZmapujto) {
        this.settingsZmapujto = settingsZmapujto;
    }
}
