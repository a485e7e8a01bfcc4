/*
 * Models a city's grid of tiles together with its header data. fillProperties copies header fields
 * from a detail response, addGridItems swaps in the tile list, and clearData resets the grid
 * before a reload. getTitleSubtitleLogo and getBackgroundImage decide what the header shows from
 * shared singleton state: the current city in ManagerDetail, the user in ManagerUser and a flag on
 * DetailGridAdapter. The static private-account helpers check a mode against the three restricted
 * constants.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.Municipality.MunicipalityCalendarActivity;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.municipality_info.MnichovoHradisteInfoManager;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CityGrid {
  public Integer id;
  public String title;
  public String logo;
  public String background;
  public Integer privateAccountMode;
  public Integer accountId = null;
  @SerializedName("data")
  public List<CityGridItem> items = new ArrayList<>();
  public String issueSystemUri = null;
  public String issueSystemName = null;
  public boolean issueModule = false;

  /**
   * The header depends on the current city id, not this grid's data, except for the id 1 test. For
   * -200 it shows the user's main city when the resident flag is set and one was found, and
   * otherwise a localized label with the current city's integer logo as a string. For -2, or when
   * this grid's id is 1, it shows a count-based title, a subtitle and a drawable id as the logo.
   * In every other case, including no current city, it falls back to this grid's own title and
   * logo.
   */
  public CityGridData getTitleSubtitleLogo() {
    MRCitySettings currentCity = ManagerDetail.getInstance().currentCity;
    MRCitySettings userLeader = null;
    // A NullPointerException from a missing user is caught and logged to Crashlytics with the
    // current city and every user city. userLeader then stays null, so the -200 case falls through
    // to the generic label.
    try {
      userLeader = ManagerUser.getInstance().user.mainCity(false);
    } catch (NullPointerException ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
      FirebaseCrashlytics.getInstance().log("current city: " + (currentCity != null ? currentCity.toJSON() : null));
      FirebaseCrashlytics.getInstance().log("userObject: " + ManagerUser.getInstance().user);
      if (ManagerUser.getInstance().user != null && ManagerUser.getInstance().user.getCities() != null) {
        for (MRCitySettings city:
            ManagerUser.getInstance().user.getCities()) {
          FirebaseCrashlytics.getInstance().log("city: " + city.toJSON());
        }
      }
    }

    if (currentCity != null) {
      if (currentCity.getCityId() == -200 && DetailGridAdapter.sharedInstance().isResidentForItemDifferentTheTimeline && userLeader != null) {
        return new CityGridData(userLeader.getCityName(), null, userLeader.getCityLogo());
      } else if (currentCity.getCityId() == -200) {
        return new CityGridData(LocaleHelper.getString(R.string.city_select_my_following), null, currentCity.getCityLogoInt().toString());
      } else if ((currentCity.getCityId() == -2) || (id != null && id == 1)) {
        // The count comes from CityTotalStatistics.getMunicipalityCount, which returns 1800 until
        // statistics have been loaded.
        return new CityGridData(String.format(LocaleHelper.getString(R.string.city_select_view_title), CityTotalStatistics.getMunicipalityCount()), LocaleHelper.getString(R.string.city_select_view_subtitle), String.valueOf(R.drawable.app_flag_erb));
      }
    }
    return new CityGridData(title, null, logo);
  }
  public String getBackgroundImage() {
    // This reads the id currently selected in ManagerDetail, not this grid's id, so the same grid
    // object can lose its background after a city switch.
    if (ManagerDetail.getInstance().currentCityId == -200 || ManagerDetail.getInstance().currentCityId == 1) {
      return null;
    }
    return background;
  }

  /**
   * data must be non-null. The header title is taken from the response subtitle, and issueModule
   * becomes false when modules or modules.data is missing.
   */
  public void fillProperties(CityDetailData.CityDetailResponse data) {
    id = data.id;
    title = data.subtitle;
    logo = data.logo;
    background = data.background;
    privateAccountMode = data.privateAccountMode;
    issueSystemUri = data.getIssueSystemUri();
    issueSystemName = data.issueSystemName;
    issueModule = (data.modules != null && data.modules.data != null) ?
            data.modules.data.issueManagement : false;
    accountId = data.accountId;

    // Only city 2886 publishes its logo through the static MunicipalityCalendarActivity.logoUrl.
    if (id != null && id == 2886) {
      MunicipalityCalendarActivity.logoUrl = logo;
    }
  }
  /**
   * The background survives when clearBackground is false. privateAccountMode, the issue fields
   * and accountId are never reset here.
   */
  public void clearData(boolean clearBackground) {
    id = null;
    title = null;
    logo = null;
    // This clears the list in place, and that list may be the same object a caller passed to
    // addGridItems.
    items.clear();
    if (clearBackground) {
      background = null;
    }
  }

  /**
   * The caller's list is stored by reference, not copied. For city 2886 five built-in tiles are
   * inserted at indexes 1 to 5, so the first server tile stays at 0 and the rest move back by
   * five. This needs a mutable list with at least one element, because add(1, ...) on an empty
   * list throws IndexOutOfBoundsException.
   */
  public void addGridItems(List<CityGridItem> gridItems, Integer cityId) {
    items = gridItems;
    if (cityId != null && cityId == 2886) {
      // This runs for city 2886 before the built-in tiles are inserted.
      MnichovoHradisteInfoManager.getInstance().checkNewData(null);
      // Tile titles are resolved with the cz target code rather than the current locale. Their
      // type and linkType are "__in-app", and link holds an in-app route key.
      items.add(1, new CityGridItem(LocaleHelper.getString(R.string.municipality_tab_official_desk, AppTarget.cz.code), LocaleHelper.getString(R.string.municipality_tab_official_desk, AppTarget.cz.code), "__in-app", "mnichovo_hradiste.info_tab", "__in-app", new CityGridItemIconResponse(new CityGridItemIcon(null, "ic_official_desk_sign")), null, null, false, null));
      items.add(2, new CityGridItem(LocaleHelper.getString(R.string.event_calendar_title, AppTarget.cz.code), LocaleHelper.getString(R.string.event_calendar_title, AppTarget.cz.code), "__in-app", "mnichovo_hradiste.calendar", "__in-app", new CityGridItemIconResponse(new CityGridItemIcon(null, "ic_event_calendar")), null, null, false, null));
      items.add(3, new CityGridItem(LocaleHelper.getString(R.string.life_situation_title, AppTarget.cz.code), LocaleHelper.getString(R.string.life_situation_title, AppTarget.cz.code), "__in-app", "life_situation", "__in-app", new CityGridItemIconResponse(new CityGridItemIcon(null, "ic_zivotni_situace_icon")), null, null, false, null));
      // This is the only built-in tile with linkType "browser", so isBrowserType returns true and
      // it opens externally.
      items.add(4, new CityGridItem(LocaleHelper.getString(R.string.smart_news_title, AppTarget.cz.code), LocaleHelper.getString(R.string.smart_news_title, AppTarget.cz.code), "__in-app", "https://mnhradiste.mobilnirozhlas.cz/chytry-zpravodaj", "browser", new CityGridItemIconResponse(new CityGridItemIcon(null, "ic_chytry_zpravodaj_icon")), null, null, false, null));
      items.add(5, new CityGridItem(LocaleHelper.getString(R.string.sos_contacts_title, AppTarget.cz.code), LocaleHelper.getString(R.string.sos_contacts_title, AppTarget.cz.code), "__in-app", "mnichovo_hradiste.contacts_tab", "__in-app", new CityGridItemIconResponse(new CityGridItemIcon(null, "ic_sos_icon")), null, null, false, null));
    }
  }

  /**
   * These are the possible privateAccountMode values. Only ADMINISTRATION, PASSWORD and
   * CREDENTIALS count as private, so NONE and DENIED do not.
   */
  public static final int NONE = 0;
  public static final int ADMINISTRATION = 1;
  public static final int PASSWORD = 2;
  public static final int CREDENTIALS = 3;
  public static final int DENIED = -100;
  /**
   * The SOURCE-retention marker exists only for source checks and has no runtime effect.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface PrivateAccountMode{}

  public boolean isPrivateAccountVisualRequired() {
    return isPrivateAccountVisualRequired(privateAccountMode);
  }
  /**
   * Private mode alone is not enough: the static CityHeaderView.isBrowsingCity flag must also be
   * true.
   */
  public static boolean isPrivateAccountVisualRequired(Integer mode) {
    return isPrivateAccountMode(mode) && CityHeaderView.isBrowsingCity == true;
  }
  public boolean isPrivateAccountMode() {
    return isPrivateAccountMode(privateAccountMode);
  }
  /**
   * contains uses equals on boxed Integers. For example, mode 2 gives true, while 0, -100 and null
   * all give false.
   */
  public static boolean isPrivateAccountMode(Integer mode) {
    @PrivateAccountMode Integer[] modes = new Integer[]{ADMINISTRATION, PASSWORD, CREDENTIALS};

    return Arrays.asList(modes).contains(mode);
  }

  /**
   * This wrapper mirrors the nested "data" array that Gson reads for a tile's sub-items.
   */
  public class CityGridItemDataItems {
    @SerializedName("data")
    public List<CityGridItem> items;
  }
  public class CityGridItem{
    public String title;
    public String longTitle;
    public String type;
    public String link;
    public String linkType;
    public CityGridItemIconResponse icon;
    @SerializedName("items")
    public CityGridItemDataItems items;
    public List<Integer> postGroupIds;
    public boolean hasUserPostsAllowed;
    public Integer categoryId;

    public CityGridItem(String title, String longTitle, String type, String link, String linkType, CityGridItemIconResponse icon, CityGridItemDataItems items, List<Integer> postGroupIds, boolean hasUserPostsAllowed, Integer categoryId) {
      this.icon = icon;
      this.title = title;
      this.longTitle = longTitle;
      this.type = type;
      this.linkType = linkType;
      this.link = link;
      this.items = items;
      this.postGroupIds = postGroupIds;
      this.hasUserPostsAllowed = hasUserPostsAllowed;
      this.categoryId = categoryId;
    }

    /**
     * When the app target equals the country target by reference, the server titles are used
     * as-is. Otherwise known types map to localized labels; for example, "weather" and
     * "country_weather" both return city_item_title_weather. Unknown types fall back to the server
     * title or long title.
     */
    public String getTitle(boolean longTitle) {
      if (ApplicationMobileRadio.mAppTarget == ApplicationMobileRadio.mCountryTarget) {
        return longTitle ? this.longTitle:title;
      }

      // 0 marks "no mapping", since Android resource ids are never 0.
      int key = 0;
      if (isTimelineType()) {
        key = R.string.city_item_title_dashboard;
      } else if (type.equals("contacts")) {
        key = R.string.city_item_title_contacts;
      } else if (type.equals("tips") || type.equals("country_where_to_go")) {
        key = R.string.city_item_title_tips;
      } else if (isIssuesType()) {
        key = R.string.city_item_title_issues;
      } else if (type.equals("containers") || type.equals("country_containers")) {
        key = R.string.city_item_title_containers;
      } else if (type.equals("weather") || type.equals("country_weather")) {
        key = R.string.city_item_title_weather;
      } else if (type.equals("city_questions")) {
        key = R.string.city_item_title_city_questions;
      } else if (type.equals("bulletins")) {
        key = R.string.city_item_title_bulletins;
      }  else if (type.equals("covid_report") || type.equals("country_covid_report")) {
        key = R.string.city_item_title_covid_report;
      }
      if (key != 0) {
        return LocaleHelper.getString(key);
      }
      return longTitle ? this.longTitle:title;
    }

    public boolean isBrowserType() {
      return linkType.equals("browser");
    }
    public boolean isTimelineType() {
      return type.equals("dashboard") || type.equals("country_timeline");
    }
    public boolean isWebInAppType() {
      return linkType.equals("webView");
    }
    public boolean isIssuesType() {
      // This matches on the link as well as the type, so any tile whose link contains
      // "countryIssues" counts as an issues tile.
      return type.equals("issues") || link.contains("countryIssues");
    }
    public boolean isIssueManagementType() {
      return type.equals("issue_management");
    }
    public boolean isPostsPage() {
      return type.equals("posts_page");
    }
    public static final String WEB_VIEW_TYPE = "webView=1";

  }
  public class CityGridItemIconResponse {
    public CityGridItemIcon data;

    public CityGridItemIconResponse(CityGridItemIcon data) {
      this.data = data;
    }
  }
  public class CityGridItemIcon {
    public String title;
    public String svg;

    public CityGridItemIcon(String title, String svg) {
      this.title = title;
      this.svg = svg;
    }
  }
  /**
   * This immutable title, subtitle and logo triple is returned by getTitleSubtitleLogo. The logo
   * may be a URL or a resource id in string form.
   */
  public final class CityGridData {
    public final String title, subtitle, logo;

    public CityGridData(String title, String subtitle, String logo) {
      this.title = title;
      this.subtitle = subtitle;
      this.logo = logo;
    }
  }
}
