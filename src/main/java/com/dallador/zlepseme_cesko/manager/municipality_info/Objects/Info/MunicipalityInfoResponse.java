/*
 * Simple XML mapping for an RSS document, with inline item elements collected in the public items
 * list and the required channel element read as one more item.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "rss", strict = false)
public class MunicipalityInfoResponse {

    @ElementList(inline = true, required = false)
    public List<MunicipalityInfoResponseItem> items = null;

    @Element(name = "channel")
    private MunicipalityInfoResponseItem channel = null;
}
