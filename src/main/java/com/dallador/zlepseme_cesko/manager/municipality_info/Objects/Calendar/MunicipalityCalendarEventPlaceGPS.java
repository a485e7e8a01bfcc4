/*
 * Binds one coordinate value, read as a double from the element text, to the axis named in its s
 * attribute.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "gps", strict = false)
public class MunicipalityCalendarEventPlaceGPS {

    @Text()
    public double gps;

    @Attribute(name = "s", required = false)
    public String axis;

}
