/*
 * Binds the start element to the shared base date fields: timestamp text and id.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import org.simpleframework.xml.Root;

@Root(name = "start", strict = false)
public class MunicipalityCalendarEventDateStart extends MunicipalityCalendarEventDate.MunicipalityCalendarEventBaseDate {

    public MunicipalityCalendarEventDateStart() {

    }
}
