/*
 * Root of the calendar response: it gathers every inline event element under events into one list,
 * which stays null when there are none.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="events",strict=false)
public class MunicipalityCalendarResponse {
    
    @ElementList(inline=true, required = false)
    public List<MunicipalityCalendarEvent> event;

}
