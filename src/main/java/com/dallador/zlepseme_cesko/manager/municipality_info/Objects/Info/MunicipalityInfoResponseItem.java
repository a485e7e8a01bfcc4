/*
 * Maps one RSS item (title, link and an optional description) through Simple XML, and extracts
 * linked attachments from the description's HTML. create builds an item by hand. parseAttachments
 * parses once and caches the result in _attachments, so later calls return the same list even if
 * description changes afterwards.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "item", strict = false)
public class MunicipalityInfoResponseItem {

    @Element(name = "title")
    public String title;
    @Element(name = "link")
    public String link;
    @Element(name = "description", required = false)
    public String description = null;

    /**
     * Cache for parseAttachments: null means not parsed yet, and an empty list means parsed with
     * no links found.
     */
    private List<List<String>> _attachments = null;

    public static MunicipalityInfoResponseItem create(String title, String link, String description) {
        MunicipalityInfoResponseItem item = new MunicipalityInfoResponseItem();
        item.title = title;
        item.link = link;
        item.description = description;
        return item;
    }

    // collects [file name, url] pairs from the anchors in the description
    public List<List<String>> parseAttachments() {
        if (_attachments == null) {

            if(description == null || description.isEmpty()){
                _attachments = new ArrayList<>();
            } else {

                // Rewrites description itself, so that site-relative /data/ links become absolute
                // URLs on a fixed host before they are extracted.
                description = description.replaceAll("href=\"/data/", "href=\"http://www.town.example/data/");

                List<List<String>> attachments = new ArrayList<>();
                // Matches each whole anchor element that has an href; the lazy group stops at the
                // first closing tag.
                Pattern patternSplitA = Pattern.compile("<a\\b[^>]*href=\"[^>]*>(.*?)<\\/a>");
                Pattern patternFindUrl = Pattern.compile("href=\"[^>]*\">");

                Matcher matcherSplitA = patternSplitA.matcher(description);
                while (matcherSplitA.find()) {

                    String a = matcherSplitA.group();

                    Matcher matcherFindUrl = patternFindUrl.matcher(a);
                    String url = null;
                    if (matcherFindUrl.find()) {
                        // Strips the href=" prefix, the closing "> and an optional target
                        // attribute; e.g. href="a.pdf" target="_blank"> yields a.pdf.
                        url = matcherFindUrl.group()
                                .replaceFirst("href=\"", "")
                                .replaceFirst("\">", "")
                                .replaceFirst("\"[\\s]?target=\"[a-zA-Z_0-9]*", "");
                    }

                    // When no href was found, the pair is still added with both entries null, so
                    // callers must expect null names and URLs.
                    String filename = null;
                    if (url != null && !url.isEmpty()) {
                        filename = Uri.parse(url).getLastPathSegment();
                    }

                    attachments.add(Arrays.asList(filename, url));
                }

                _attachments = attachments;
            }
        }
        return _attachments;
    }
}
