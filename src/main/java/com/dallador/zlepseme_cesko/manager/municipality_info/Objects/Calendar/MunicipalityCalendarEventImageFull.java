/*
 * Binds the image_full element to the shared image fields: url text, size and id.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import org.simpleframework.xml.Root;

@Root(name="image_full", strict=false)
public class MunicipalityCalendarEventImageFull extends MunicipalityCalendarEventImages.MunicipalityCalendarEventBaseImage {

    public MunicipalityCalendarEventImageFull() {
    }

}
