/*
 * Collects items while a SAX parser walks an RSS document. startElement opens an item and reads
 * url attributes from enclosure, content and thumbnail elements, and characters buffers text.
 * endElement copies that text into the current item's field and, at the item's end, appends the
 * item to the caller's list. Elements outside an item are ignored, so channel-level titles never
 * reach an item.
 */
package com.meldavo.news;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler for an RSS 2.0 feed: every &lt;item&gt; becomes a NewsRSSItem in the given list,
 * with guid, title, description, link, pubDate, the enclosure url and an image url (from
 * media:content or media:thumbnail, else an image enclosure). An item without a guid is keyed by
 * its link.
 */
public class NewsRSSParser extends DefaultHandler {

    private final ArrayList<NewsRSSItem> items;
    private NewsRSSItem currentItem;
    /**
     * Cleared at every start and end tag, so at an end tag it holds only the text since the last
     * tag, such as the text inside title.
     */
    private final StringBuilder text = new StringBuilder();

    public NewsRSSParser(ArrayList<NewsRSSItem> items) {
        this.items = items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = name(localName, qName);
        text.setLength(0);
        if ("item".equals(name)) {
            currentItem = new NewsRSSItem();
        } else if (currentItem != null) {
            String url = attributes.getValue("url");
            if ("enclosure".equals(name)) {
                currentItem.setEnclosing_url(url);
                String type = attributes.getValue("type");
                // An enclosure counts as an image only if its type begins with "image" and no
                // image was set yet; a later media element still overrides it.
                if (currentItem.getImage_url() == null && type != null && type.startsWith("image")) {
                    currentItem.setImage_url(url);
                }
            } else if ("content".equals(name) || "thumbnail".equals(name)) {
                // A thumbnail is taken under any prefix, a content element only when prefixed
                // "media:".
                if (url != null && (qName.startsWith("media:") || !"content".equals(name))) {
                    currentItem.setImage_url(url);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        if (currentItem == null) {
            return;
        }
        String value = text.toString().trim();
        if ("item".equals(name)) {
            if (currentItem.getGuid() == null) {
                currentItem.setGuid(currentItem.getLink());
            }
            items.add(currentItem);
            currentItem = null;
        } else if (qName.indexOf(':') < 0) {
            if ("guid".equals(name)) {
                currentItem.setGuid(value);
            } else if ("title".equals(name)) {
                currentItem.setTitle(value);
            } else if ("description".equals(name)) {
                currentItem.setDescription(value);
            } else if ("link".equals(name)) {
                currentItem.setLink(value);
            } else if ("pubDate".equals(name)) {
                currentItem.setPubDate(value);
            }
        }
        text.setLength(0);
    }

    /**
     * Prefers the namespace-aware local name; otherwise it strips any prefix from the qualified
     * name, so "media:thumbnail" becomes "thumbnail".
     */
    private static String name(String localName, String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }
}
