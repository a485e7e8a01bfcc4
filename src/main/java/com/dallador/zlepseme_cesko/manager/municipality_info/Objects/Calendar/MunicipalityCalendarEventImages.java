/*
 * Holds the gallery's full-size and thumbnail image lists, and each entry uses the shared base
 * image fields.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Text;

public class MunicipalityCalendarEventImages {

    public static class MunicipalityCalendarEventBaseImage {
        @Text()
        public String url;

        /**
         * size_x and size_y become width and height. An absent attribute leaves 0, which getImage
         * compares like any other size.
         */
        @Attribute(name="size_x", required = false)
        public int width;

        @Attribute(name="size_y", required = false)
        public int height;

        @Attribute(required = false)
        public int id;
    }

    @ElementList(inline=true, required = false)
    public List<MunicipalityCalendarEventImageFull> full;

    @ElementList(inline=true, required = false)
    public List<MunicipalityCalendarEventImageThumb> thumb;

}
