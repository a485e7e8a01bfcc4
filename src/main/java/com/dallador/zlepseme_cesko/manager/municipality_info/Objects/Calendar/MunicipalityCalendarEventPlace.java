/*
 * Reads an event place with its names per language and its coordinate parts. It offers a name
 * lookup by language and one combined Google Maps LatLng.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "place", strict = false)
public class MunicipalityCalendarEventPlace {
    @ElementList(inline=true, required = false)
    private List<MunicipalityCalendarEventPlaceGPS> gps;

    @ElementList(inline=true, required = false)
    private List<MunicipalityCalendarEventPlaceName> names;

    public String getPlaceName() {
        return getPlaceName("cs");
    }

    /**
     * Returns the first name whose lang equals langCode, or null. The no-argument form asks for
     * "cs".
     */
    public String getPlaceName(String langCode) {
        if (names != null) {
            for(MunicipalityCalendarEventPlaceName name: names) {
                if (langCode.equals(name.lang)) {
                    return name.name;
                }
            }
        }
        return null;
    }

    /**
     * Each gps entry supplies one axis: x sets longitude and y sets latitude. A later entry for
     * the same axis overrides an earlier one. A LatLng is built only when both axes are found.
     */
    public LatLng getGps() {
        LatLng latLng = null;
        if (gps != null && gps.size() > 0) {
            Double lat = null;
            Double lon = null;
            for(MunicipalityCalendarEventPlaceGPS gpsSingle: gps) {
                if ("x".equals(gpsSingle.axis)) {
                    lon = gpsSingle.gps;
                } else if ("y".equals(gpsSingle.axis)) {
                    lat = gpsSingle.gps;
                }
            }
            if (lat != null && lon != null) {
                latLng = new LatLng(lat, lon);
            }
        }
        return latLng;
    }
}
