/*
 * Holds one community message as read from the server or from the community table. compareTo
 * orders messages through RssItem.newestFirst, so a sorted list starts with the latest date and
 * ends with any null dates.
 */
package com.raldebex.arsenal.models;

import java.util.Date;

/**
 * A message on the club's community wall. Sorted newest first, a missing date last.
 */
public class Community implements Comparable<Community> {

    private String id;
    private String user;
    private String message;
    private String link;
    private Date date;

    public Community(String id, String user, String message, String link, Date date) {
        this.id = id;
        this.user = user;
        this.message = message;
        this.link = link;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int compareTo(Community other) {
        // Two null dates compare as 0, so a stable sort keeps them in their input order.
        return RssItem.newestFirst(date, other.date);
    }
}
