/*
 * Holds one feed item's fields as plain strings read from the feed; pubDate stays unparsed.
 * NewsRSSParser fills guid, title, description, link and pubDate from element text and the two
 * urls from attributes. It sets guid to the link when no guid was found.
 */
package com.meldavo.news;

/**
 * One item of an RSS news feed, as NewsRSSParser reads it.
 */
public class NewsRSSItem {

    private String guid;
    private String title;
    private String description;
    private String link;
    private String pubDate;
    /**
     * The url attribute of the item's last enclosure element, whatever its type.
     */
    private String enclosing_url;
    /**
     * Null until an image-bearing element is seen.
     */
    private String image_url;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosing_url() {
        return enclosing_url;
    }

    public void setEnclosing_url(String enclosing_url) {
        this.enclosing_url = enclosing_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
