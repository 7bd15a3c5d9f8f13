/*
 * Holds one poll comment as read from the server or from the pollcomment table, with idPoll naming
 * its poll. compareTo hands both dates to RssItem.newestFirst, so Collections.sort puts the latest
 * comment first and any undated comments at the end.
 */
package com.raldebex.arsenal.models;

import java.util.Date;

/**
 * A comment on a poll. Sorted newest first, a missing date last.
 */
public class Comment implements Comparable<Comment> {

    private String id;
    private String idPoll;
    private String user;
    private String message;
    private Date date;
    private String link;

    public Comment(String id, String idPoll, String user, String message, Date date, String link) {
        this.id = id;
        this.idPoll = idPoll;
        this.user = user;
        this.message = message;
        this.date = date;
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public String getIdPoll() {
        return idPoll;
    }

    public String getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    public String getLink() {
        return link;
    }

    @Override
    public int compareTo(Comment other) {
        // For example, dates of 2000000 ms and 1000000 ms sort the 2000000 one first.
        return RssItem.newestFirst(date, other.date);
    }
}
