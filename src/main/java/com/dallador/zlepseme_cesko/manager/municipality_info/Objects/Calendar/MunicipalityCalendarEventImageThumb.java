/*
 * Binds the image_thumb element to the shared image fields: url text, width, height and id.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import org.simpleframework.xml.Root;

@Root(name="image_thumb", strict=false)
public class MunicipalityCalendarEventImageThumb extends MunicipalityCalendarEventImages.MunicipalityCalendarEventBaseImage {

    public MunicipalityCalendarEventImageThumb() {

    }

}
