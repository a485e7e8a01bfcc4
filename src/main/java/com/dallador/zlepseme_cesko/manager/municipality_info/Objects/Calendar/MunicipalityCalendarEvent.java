/*
 * Maps one calendar event element, read with Simple XML, onto an object whose optional child
 * elements stay null when absent. It adds two display helpers: getContent merges the annotation
 * and description text, and getImage picks a single picture from the photo gallery lists. Dates,
 * place and images are handled by the companion date, place and image classes.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="event", strict=false)
public class MunicipalityCalendarEvent {
    public boolean moreTextRequired = false;
    public float cachedImageFixedRatio = 0f;

    public MunicipalityCalendarEvent() {

    }

    /**
     * Appends anotation, then description, and puts the separator between them only when both are
     * non-empty. For example, "A", "B" and ", " give "A, B", while only "B" gives "B". When
     * neither is present it returns null, not an empty string.
     */
    public String getContent(String separator) {
        String result = "";
        if (anotation != null && !anotation.isEmpty()) {
            result = result + anotation;
        }
        if (description != null && !description.isEmpty()) {
            result = result + (result.isEmpty()? "": separator) + description;
        }
        return result.isEmpty()? null: result;
    }

    /**
     * Full images are preferred, and among them the one whose shorter side is smallest wins.
     * Thumbnails are checked only when no full image exists, and then the one whose longer side is
     * largest wins. Because the comparisons are strict, the first of equal candidates is kept.
     */
    public MunicipalityCalendarEventImages.MunicipalityCalendarEventBaseImage getImage() {
        MunicipalityCalendarEventImages.MunicipalityCalendarEventBaseImage tmpImage = null;
        if (images != null) {
            if (images.full != null) {
                for(MunicipalityCalendarEventImages.MunicipalityCalendarEventBaseImage imageTmp: images.full) {
                    if (tmpImage == null || Math.min(tmpImage.width, tmpImage.height) > Math.min(imageTmp.width, imageTmp.height)) {
                        tmpImage = imageTmp;
                    }
                }
            }
            if (tmpImage == null && images.thumb != null) {
                for(MunicipalityCalendarEventImages.MunicipalityCalendarEventBaseImage imageTmp: images.thumb) {
                    if (tmpImage == null || Math.max(tmpImage.width, tmpImage.height) < Math.max(imageTmp.width, imageTmp.height)) {
                        tmpImage = imageTmp;
                    }
                }
            }
        }
        return tmpImage;
    }

    @Element(name = "anotation", required = false)
    private String anotation;
    public String getAnotation() {
        return anotation;
    }

    @Element(name = "date_time", required = false)
    private MunicipalityCalendarEventDate date;
    public MunicipalityCalendarEventDate getDate() {
        return date;
    }

    @Attribute(required = false)
    public String id;

    @Element(name = "description", required = false)
    private String description;
    public String getDescription() {
        return description;
    }

    @Element(name = "photogalery", required = false)
    private MunicipalityCalendarEventImages images;
    public MunicipalityCalendarEventImages getImages() {
        return images;
    }

    @Element(name = "name", required = false)
    private String name;
    public String getName() {
        return name;
    }

    @Element(name = "place", required = false)
    private MunicipalityCalendarEventPlace place;
    public MunicipalityCalendarEventPlace getPlace() {
        return place;
    }

    @Element(name = "url", required = false)
    private String url;
    public String getUrl() {
        return url;
    }

}
