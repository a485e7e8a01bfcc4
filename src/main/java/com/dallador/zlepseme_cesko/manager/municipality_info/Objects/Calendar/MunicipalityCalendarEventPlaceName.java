/*
 * Binds one place name, taken from the element text, to the language code in its lang attribute.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "name_place", strict = false)
public class MunicipalityCalendarEventPlaceName {

    @Text()
    public String name;

    @Attribute(required = false)
    public String lang;
}
