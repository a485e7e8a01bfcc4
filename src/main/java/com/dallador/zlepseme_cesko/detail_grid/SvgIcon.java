/*
 * Icons are looked up by name in a static map that is filled once when the class loads. Each value
 * is the same 48 by 48 SVG circle, built by placeholder and differing only in fill colour.
 * getMnichovoHradisteIcon is the only way to read the map.
 */
package com.dallador.zlepseme_cesko.detail_grid;

import java.util.HashMap;
import java.util.Map;

/**
 * SVG markup of the icons of the local grid items that CityGrid adds for Mnichovo Hradiště. Those
 * items carry an icon name (e.g. "ic_event_calendar") instead of server SVG markup. The icons are
 * plain placeholders: one solid shape each, in a colour of its own.
 */
public class SvgIcon {

    /**
     * Filled only in the static initialiser and never changed afterwards, so class initialisation
     * makes the same contents visible to every thread.
     */
    private static final Map<String, String> MNICHOVO_HRADISTE_ICONS = new HashMap<>();

    static {
        MNICHOVO_HRADISTE_ICONS.put("ic_official_desk_sign", placeholder("#1E5AA8"));
        MNICHOVO_HRADISTE_ICONS.put("ic_event_calendar", placeholder("#2E7D32"));
        MNICHOVO_HRADISTE_ICONS.put("ic_zivotni_situace_icon", placeholder("#EF6C00"));
        MNICHOVO_HRADISTE_ICONS.put("ic_chytry_zpravodaj_icon", placeholder("#6A1B9A"));
        MNICHOVO_HRADISTE_ICONS.put("ic_sos_icon", placeholder("#C62828"));
    }

    private static String placeholder(String color) {
        // A radius-20 circle centred at 24 leaves a 4-unit margin on each side of the 48-unit view
        // box; the colour string is inserted as given.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 48 48\"><circle cx=\"24\" cy=\"24\" r=\"20\" fill=\"" + color + "\"/></svg>";
    }

    /**
     * Returns the markup for a local icon name, or null when the value is not one of them (server
     * items carry their SVG markup themselves).
     */
    public static String getMnichovoHradisteIcon(String name) {
        if (name == null) {
            return null;
        }
        // Names match exactly, case included: "ic_sos_icon" finds markup, while "IC_SOS_ICON"
        // gives null.
        return MNICHOVO_HRADISTE_ICONS.get(name);
    }
}
