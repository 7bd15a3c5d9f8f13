package com.raldebex.arsenal.models;

import java.util.Date;

/**
 * A news article of one site. Sorted newest first, a missing date last.
 */
public class RssItem implements Comparable<RssItem> {

    private String title;
    private String description;
    private Date pubDate;
    private String link;
    private String site;
    private String image;

    public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
        this.title = title;
        this.description = description;
        this.pubDate = pubDate;
        this.link = link;
        this.site = site;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public String getLink() {
        return link;
    }

    public String getSite() {
        return site;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(RssItem other) {
        return newestFirst(pubDate, other.pubDate);
    }

    /**
     * The order the models share: the later date first, a null date after every other.
     */
    static int newestFirst(Date date, Date other) {
        if (date == null || other == null) {
            return (date == null ? 1 : 0) - (other == null ? 1 : 0);
        }
        return other.compareTo(date);
    }
}
