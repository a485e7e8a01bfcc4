/*
 * Binds the end element to the shared base date fields: timestamp text and id.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import org.simpleframework.xml.Root;

@Root(name = "end", strict = false)
public class MunicipalityCalendarEventDateEnd extends MunicipalityCalendarEventDate.MunicipalityCalendarEventBaseDate {

    public MunicipalityCalendarEventDateEnd() {

    }
}
