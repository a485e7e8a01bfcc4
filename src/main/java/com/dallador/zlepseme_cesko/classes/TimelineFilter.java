/*
 * Builds the list of timeline filters the app offers, splits it into city-news and report subsets,
 * and persists the user's chosen filters in shared preferences as a semicolon-joined string of
 * type names. Each filter pairs a FilterType with a localized title. The comparisons isSame and
 * equals look only at the type's name, so title and icon never affect matching. Loading rebuilds
 * filters from allFilters(), so a stored name whose type is not offered in the current app variant
 * is dropped.
 */
package com.dallador.zlepseme_cesko.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimelineFilter {

    public FilterType type;
    public String title;
    public String icon;

    public TimelineFilter(FilterType type, String title, String icon) {
        this.type = type;
        this.title = title;
        this.icon = icon;
    }


    /**
     * Matches on type alone, so two filters with different titles or icons still count as the
     * same; filter must be non-null.
     */
    public boolean isSame(TimelineFilter filter) {
        if (! this.type.isSame(filter.type)) {
            return false;
        }

        return true;
    }



    /**
     * Order is fixed because the subset methods below pick entries by index, so inserting or
     * reordering entries here shifts them. Outside the DE app the list has seven entries: news,
     * rss, zmapujto, animal, lostAndFound, praise and police. In the DE app lostAndFound and
     * police are left out, giving five. The calendar type is never offered.
     */
    public static List<TimelineFilter> allFilters() {
        ArrayList<TimelineFilter> filters = new ArrayList<>();

        filters.add(new TimelineFilter(FilterType.news, LocaleHelper.getString(R.string.filter_news), null));
        filters.add(new TimelineFilter(FilterType.rss, LocaleHelper.getString(R.string.filter_rss), null));
        filters.add(new TimelineFilter(FilterType.zmapujto, LocaleHelper.getString(R.string.filter_zmapujto), null));
        filters.add(new TimelineFilter(FilterType.animal, LocaleHelper.getString(R.string.filter_animal), null));
        if(!ApplicationMobileRadio.isDeApp()) {
            filters.add(new TimelineFilter(FilterType.lostAndFound, LocaleHelper.getString(R.string.filter_lostAndFound), null));
        }
        filters.add(new TimelineFilter(FilterType.praise, LocaleHelper.getString(R.string.filter_praise), null));
        if(!ApplicationMobileRadio.isDeApp()) {
            filters.add(new TimelineFilter(FilterType.police, LocaleHelper.getString(R.string.filter_police), null));
        }

        return filters;
    }

    /**
     * Positions 0 to 2 are news, rss and zmapujto in both variants; the returned list is
     * fixed-size.
     */
    public static List<TimelineFilter> allCityFilters() {
        List<TimelineFilter> filters = allFilters();
        return Arrays.asList(
            filters.get(0),
            filters.get(1),
            filters.get(2)
        );
    }

    /**
     * Outside the DE app, positions 2 to 4 give zmapujto, animal and lostAndFound. In the DE app
     * they give zmapujto, animal and praise, because lostAndFound is absent and praise moves up.
     * Positions 5 and 6 (praise, police) exist only outside DE, hence the same check guards them.
     */
    public static List<TimelineFilter> allReportFilters() {
        List<TimelineFilter> filters = allFilters();
        List<TimelineFilter> result = new ArrayList<>(Arrays.asList(
                filters.get(2),
                filters.get(3),
                filters.get(4)
        ));
        if(!ApplicationMobileRadio.isDeApp()) {
            result.add(filters.get(5));
            result.add(filters.get(6));
        }
        return result;
    }

    /**
     * Example: [news, animal] is stored as "news;animal" under the key "filter", and an empty list
     * stores an empty string; commit() writes synchronously before returning.
     */
    public static void storeLastUsedFilters(List<TimelineFilter> filters, Context context) {

        String filterString = "";

        for (int i = 0; i < filters.size(); i++) {
            if (i > 0) {
                filterString = filterString.concat(";");
            }
            filterString = filterString.concat(filters.get(i).type.name);
        }

        SharedPreferences sharedPreferences = ApplicationMobileRadio.getSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("filter", filterString);

        edit.commit();
    }

    /**
     * Returns an empty fixed-size list when nothing is stored. Otherwise each stored name is
     * matched against allFilters() in stored order, so "animal;news" yields animal then news.
     * Names with no matching offered filter, such as police in the DE app, are skipped, and
     * repeated names are kept.
     */
    public static List<TimelineFilter> loadLastUsedFilters(Activity context) {
        SharedPreferences sharedPreferences = ApplicationMobileRadio.getSharedPreferences(context);
        String filterString = sharedPreferences.getString("filter", null);
        if (filterString == null || filterString.equals("")) {
            return Arrays.asList();
        }

        List filters = Arrays.asList(filterString.split(";"));
        List<TimelineFilter> allFilters= new ArrayList<>();

        for (int i = 0; i < filters.size(); i++) {

            for (int j = 0; j < allFilters().size(); j++) {
                if (allFilters().get(j).type.isSame((String) filters.get(i))) {
                    allFilters.add(allFilters().get(j));
                }

            }
        }
        return allFilters;
    }

    public enum FilterGroup {
        NEWS(0),
        REPORT(1);

           private final int value;

        FilterGroup(int value) {
            this.value = value;
        }

        /**
         * Chooses the subset by comparing the numeric value: REPORT gives the report filters, NEWS
         * gives the city filters.
         */
        public List<TimelineFilter> getTempFilters() {
            if(value == FilterGroup.REPORT.value) {
                return allReportFilters();
            }else if (value == FilterGroup.NEWS.value) {
                return allCityFilters();
            }
            return new ArrayList<TimelineFilter>();
        }
    }


    /**
     * The name string is what gets persisted and compared, and it can differ from the constant
     * name, as calendar maps to calendarEvent.
     */
    public enum FilterType {
        news("news"),
        rss("rss"),
        calendar("calendarEvent"),
        zmapujto("zmapujto"),
        animal("animal"),
        lostAndFound("lostAndFound"),
        praise("praise"),
        police("police");


        public final String name;

        FilterType(String name) {
            this.name = name;
        }

        public boolean isSame(FilterType type) {
            if (type != null) {
                return this.isSame(type.name);
            }
            return false;
        }

        public boolean isSame(String type) {
            if (type != null) {
                return this.name.equals(type);
            }
            return false;
        }

        /**
         * Maps a persisted name back to its constant; calendarEvent, unknown names and null all
         * yield null.
         */
        public static FilterType filterFor(String name) {
            if (FilterType.news.isSame(name)) {
                return FilterType.news;
            } else if (FilterType.rss.isSame(name)) {
                return FilterType.rss;
            } else if(FilterType.zmapujto.isSame(name)) {
                return FilterType.zmapujto;
            } else if(FilterType.animal.isSame(name)) {
                return FilterType.animal;
            } else if(FilterType.lostAndFound.isSame(name)) {
                return FilterType.lostAndFound;
            } else if(FilterType.praise.isSame(name)) {
                return FilterType.praise;
            }else if(FilterType.police.isSame(name)) {
                return FilterType.police;
            }
            return null;
        }


    }

    /**
     * Equality uses only the type name, consistent with isSame.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        TimelineFilter filter = (TimelineFilter) o;

        if (! this.type.name.equals(filter.type.name)) {
            return false;
        }

        return true;
    }
}
