package com.dallador.zlepseme_cesko.detail_grid;

import java.util.HashMap;
import java.util.Map;

/**
 * SVG markup of the icons of the local grid items that CityGrid adds for Mnichovo Hradiště. Those
 * items carry an icon name (e.g. "ic_event_calendar") instead of server SVG markup.
 */
public class SvgIcon {

    private static final String SVG_START = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 48 48\" fill=\"none\" stroke=\"#4A4A4A\" stroke-width=\"3\" stroke-linecap=\"round\" stroke-linejoin=\"round\">";
    private static final String SVG_END = "</svg>";

    private static final Map<String, String> MNICHOVO_HRADISTE_ICONS = new HashMap<>();

    static {
        // official desk: a board on two legs with lines of text
        MNICHOVO_HRADISTE_ICONS.put("ic_official_desk_sign", SVG_START
                + "<rect x=\"6\" y=\"6\" width=\"36\" height=\"26\" rx=\"2\"/>"
                + "<line x1=\"12\" y1=\"14\" x2=\"36\" y2=\"14\"/><line x1=\"12\" y1=\"20\" x2=\"36\" y2=\"20\"/><line x1=\"12\" y1=\"26\" x2=\"28\" y2=\"26\"/>"
                + "<line x1=\"14\" y1=\"32\" x2=\"14\" y2=\"44\"/><line x1=\"34\" y1=\"32\" x2=\"34\" y2=\"44\"/>"
                + SVG_END);
        // event calendar: a calendar sheet with rings and day cells
        MNICHOVO_HRADISTE_ICONS.put("ic_event_calendar", SVG_START
                + "<rect x=\"6\" y=\"10\" width=\"36\" height=\"32\" rx=\"3\"/>"
                + "<line x1=\"6\" y1=\"18\" x2=\"42\" y2=\"18\"/><line x1=\"16\" y1=\"6\" x2=\"16\" y2=\"14\"/><line x1=\"32\" y1=\"6\" x2=\"32\" y2=\"14\"/>"
                + "<rect x=\"13\" y=\"24\" width=\"6\" height=\"5\"/><rect x=\"21\" y=\"24\" width=\"6\" height=\"5\"/><rect x=\"29\" y=\"24\" width=\"6\" height=\"5\"/><rect x=\"13\" y=\"32\" width=\"6\" height=\"5\"/>"
                + SVG_END);
        // life situations: a signpost
        MNICHOVO_HRADISTE_ICONS.put("ic_zivotni_situace_icon", SVG_START
                + "<line x1=\"24\" y1=\"4\" x2=\"24\" y2=\"44\"/><line x1=\"16\" y1=\"44\" x2=\"32\" y2=\"44\"/>"
                + "<polygon points=\"10,8 34,8 40,13 34,18 10,18\"/><polygon points=\"38,22 14,22 8,27 14,32 38,32\"/>"
                + SVG_END);
        // smart newsletter: a folded newspaper
        MNICHOVO_HRADISTE_ICONS.put("ic_chytry_zpravodaj_icon", SVG_START
                + "<rect x=\"10\" y=\"6\" width=\"30\" height=\"36\" rx=\"2\"/><path d=\"M10 14 H6 V38 a4 4 0 0 0 4 4\"/>"
                + "<rect x=\"16\" y=\"12\" width=\"18\" height=\"8\"/><line x1=\"16\" y1=\"26\" x2=\"34\" y2=\"26\"/><line x1=\"16\" y1=\"32\" x2=\"34\" y2=\"32\"/><line x1=\"16\" y1=\"37\" x2=\"28\" y2=\"37\"/>"
                + SVG_END);
        // SOS contacts: a phone handset in a circle
        MNICHOVO_HRADISTE_ICONS.put("ic_sos_icon", SVG_START
                + "<circle cx=\"24\" cy=\"24\" r=\"20\"/>"
                + "<path d=\"M17 14 l5 0 l2 6 l-3 3 a14 14 0 0 0 7 7 l3 -3 l6 2 l0 5 a3 3 0 0 1 -3 3 a20 20 0 0 1 -20 -20 a3 3 0 0 1 3 -3 z\"/>"
                + SVG_END);
    }

    /**
     * Returns the markup for a local icon name, or null when the value is not one of them (server
     * items carry their SVG markup themselves).
     */
    public static String getMnichovoHradisteIcon(String name) {
        if (name == null) {
            return null;
        }
        return MNICHOVO_HRADISTE_ICONS.get(name);
    }
}
