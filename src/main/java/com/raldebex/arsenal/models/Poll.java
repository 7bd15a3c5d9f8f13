/*
 * Holds one poll and its counters as read from the server or from the poll table, where
 * DataProvider.addPoll stores each field in its own column. compareTo sorts by the poll's creation
 * date through RssItem.newestFirst, not by lastComment, with null dates last.
 */
package com.raldebex.arsenal.models;

import java.util.Date;

/**
 * A poll with its vote counts. Sorted newest first, a missing date last.
 */
public class Poll implements Comparable<Poll> {

    private String id;
    private String user;
    private String title;
    private Date date;
    /**
     * Stored in the lastComment column as epoch milliseconds, or as NULL when absent.
     */
    private Date lastComment;
    /**
     * The counters are boxed Integers, so a missing count stays null instead of becoming 0.
     */
    private Integer iLikeNum;
    private Integer iDislikeNum;
    private Integer iDontcareNum;
    private Integer nbComments;

    public Poll(String id, String user, String title, Date date, Date lastComment,
                Integer iLikeNum, Integer iDislikeNum, Integer iDontcareNum, Integer nbComments) {
        this.id = id;
        this.user = user;
        this.title = title;
        this.date = date;
        this.lastComment = lastComment;
        this.iLikeNum = iLikeNum;
        this.iDislikeNum = iDislikeNum;
        this.iDontcareNum = iDontcareNum;
        this.nbComments = nbComments;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public Date getLastComment() {
        return lastComment;
    }

    public Integer getILikeNum() {
        return iLikeNum;
    }

    public Integer getIDislikeNum() {
        return iDislikeNum;
    }

    public Integer getIDontcareNum() {
        return iDontcareNum;
    }

    public Integer getNbComments() {
        return nbComments;
    }

    @Override
    public int compareTo(Poll other) {
        // Only the creation date decides the order; a poll with a recent comment does not move up.
        return RssItem.newestFirst(date, other.date);
    }
}
