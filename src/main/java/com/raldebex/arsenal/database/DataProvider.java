/*
 * Mirrors the four lists in SQLite and serves them through ContentProvider calls. query, insert
 * and delete turn the uri's first path segment into a table name through table. where and
 * whereArgs narrow a pollcomment/<pollId> uri to that poll's rows by adding an idPoll clause and
 * its value. The static add methods turn a model into ContentValues, with dates as epoch
 * milliseconds and a null date kept as NULL, ready for insert. update is refused, so a list is
 * replaced by delete followed by insert.
 */
package com.raldebex.arsenal.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.arsenal.models.Comment;
import com.raldebex.arsenal.models.Community;
import com.raldebex.arsenal.models.Poll;
import com.raldebex.arsenal.models.RssItem;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The local mirror of the lists: one SQLite table each for community, poll, pollcomment and rss,
 * reached through content://com.raldebex.arsenal.provider/<table>. The path
 * pollcomment/<pollId> stands for that poll's comments alone. Dates are kept as milliseconds.
 */
public class DataProvider extends ContentProvider {

    /**
     * The four table uris below are built from this authority plus the table name.
     */
    public static final String AUTHORITY = "com.raldebex.arsenal.provider";

    public static final Uri URI_COMMUNITY = Uri.parse("content://" + AUTHORITY + "/community");
    public static final Uri URI_POLL = Uri.parse("content://" + AUTHORITY + "/poll");
    public static final Uri URI_POLLCOMMENT = Uri.parse("content://" + AUTHORITY + "/pollcomment");
    public static final Uri URI_RSS = Uri.parse("content://" + AUTHORITY + "/rss");

    /**
     * Each projection lists the columns in the same order as that table's CREATE statement.
     */
    public static final String[] projection_community = {"id", "user", "message", "link", "date"};
    public static final String[] projection_poll = {"id", "user", "title", "date", "lastComment",
            "iLikeNum", "iDislikeNum", "iDontcareNum", "nbComments"};
    public static final String[] projection_pollcomment = {"id", "idPoll", "user", "message", "date", "link"};
    public static final String[] projection_rss = {"title", "description", "link", "site", "pubDate", "image"};

    /**
     * No table has a primary key or unique constraint, so inserting the same model twice stores
     * two rows.
     */
    private static final String[] CREATE = {
            "CREATE TABLE community (id TEXT, user TEXT, message TEXT, link TEXT, date INTEGER)",
            "CREATE TABLE poll (id TEXT, user TEXT, title TEXT, date INTEGER, lastComment INTEGER,"
                    + " iLikeNum INTEGER, iDislikeNum INTEGER, iDontcareNum INTEGER, nbComments INTEGER)",
            "CREATE TABLE pollcomment (id TEXT, idPoll TEXT, user TEXT, message TEXT, date INTEGER, link TEXT)",
            "CREATE TABLE rss (title TEXT, description TEXT, link TEXT, site TEXT, pubDate INTEGER, image TEXT)"};

    /**
     * Set in onCreate, which the system runs before any query, insert or delete reaches the
     * provider.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file; the database is opened, and created if
        // needed, at the first getReadableDatabase or getWritableDatabase.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The table of the uri's first segment; pollcomment/<pollId> adds "idPoll = ?" to the
     * selection, with pollId as its value.
     */
    private static String table(Uri uri) {
        // A uri with no path segment fails here with IndexOutOfBoundsException, before the name
        // check runs.
        String table = uri.getPathSegments().get(0);
        // The table name goes into the SQL unescaped, so only these four names are let through;
        // "pollcomment/a" passes as "pollcomment".
        if (!Arrays.asList("community", "poll", "pollcomment", "rss").contains(table)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return table;
    }

    private static String where(Uri uri, String selection) {
        // concatenateWhere returns the non-empty part alone, or joins both as "(a) AND (b)". For
        // example, selection "user = ?" on pollcomment/a becomes "(user = ?) AND (idPoll = ?)",
        // and a null selection becomes just "idPoll = ?".
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "idPoll = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // The pollId goes after the caller's arguments, matching the idPoll placeholder that where
        // puts last. For example, {"x"} on pollcomment/a becomes {"x", "a"}, and null becomes
        // {"a"}.
        return segments.size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {segments.get(1)})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With a null sortOrder SQLite promises no row order, so readers must sort the rows
        // themselves.
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and the uri returned then ends in "/-1".
        long row = helper.getWritableDatabase().insert(table(uri), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection on a plain table uri deletes every row of that table; on
        // pollcomment/<pollId> it deletes only that poll's comments. The method returns the number
        // of rows deleted.
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are replaced, not updated");
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports a null MIME type.
        return null;
    }

    /**
     * Returns a boxed Long, so a missing date is stored as SQL NULL instead of failing when
     * unboxed.
     */
    private static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Keys match the community columns; a null field is stored as NULL.
     */
    public static ContentValues addCommunity(Community community) {
        ContentValues values = new ContentValues();
        values.put("id", community.getId());
        values.put("user", community.getUser());
        values.put("message", community.getMessage());
        values.put("link", community.getLink());
        values.put("date", millis(community.getDate()));
        return values;
    }

    public static ContentValues addPoll(Poll poll) {
        ContentValues values = new ContentValues();
        values.put("id", poll.getId());
        values.put("user", poll.getUser());
        values.put("title", poll.getTitle());
        values.put("date", millis(poll.getDate()));
        values.put("lastComment", millis(poll.getLastComment()));
        // The counts are boxed Integers, so a null count is stored as NULL, not as 0.
        values.put("iLikeNum", poll.getILikeNum());
        values.put("iDislikeNum", poll.getIDislikeNum());
        values.put("iDontcareNum", poll.getIDontcareNum());
        values.put("nbComments", poll.getNbComments());
        return values;
    }

    public static ContentValues addPollComment(Comment comment) {
        ContentValues values = new ContentValues();
        values.put("id", comment.getId());
        values.put("idPoll", comment.getIdPoll());
        values.put("user", comment.getUser());
        values.put("message", comment.getMessage());
        values.put("date", millis(comment.getDate()));
        values.put("link", comment.getLink());
        return values;
    }

    public static ContentValues addRss(RssItem rssItem) {
        ContentValues values = new ContentValues();
        values.put("title", rssItem.getTitle());
        values.put("description", rssItem.getDescription());
        values.put("link", rssItem.getLink());
        values.put("site", rssItem.getSite());
        values.put("pubDate", millis(rssItem.getPubDate()));
        values.put("image", rssItem.getImage());
        return values;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The schema is written for version 1 of this file; when the version rises, onUpgrade
            // runs instead of onCreate.
            super(context, "gunnersnews.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when the file does not exist yet, and it creates all four tables
            // at once.
            for (String create : CREATE) {
                db.execSQL(create);
            }
        }

        /**
         * Does nothing, so a raised version leaves the existing tables exactly as they were.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
