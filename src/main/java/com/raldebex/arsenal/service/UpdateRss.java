/*
 * Holds the news article list and the list of distinct sources derived from it in static fields,
 * loaded from the content provider table or fetched through NewsParser. synchronization fetches
 * page 1, drops items whose site is turned off in shared preferences, rebuilds the source list,
 * stamps lastUpdate and saves in the background. getMore appends later pages without filtering,
 * sorting or saving. needSynchronization uses a 15-minute window, and init clears the cache so the
 * next getList reads the database again.
 */
package com.raldebex.arsenal.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.arsenal.R;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.RssItem;
import com.raldebex.arsenal.models.Source;
import com.raldebex.arsenal.parsers.NewsParser;
import com.raldebex.arsenal.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpdateRss {

    private static List<RssItem> listRssItems;
    public  static List<Source> listRssSource;

    /**
     * Navigation state shared between screens; apart from these initial values, nothing in this
     * class reads or writes them.
     */
    public static RssItem currentArticle;
    public static Integer currentPosition = 0;
    public static Boolean fromWidget = false;

    public static Date lastUpdate;
    /**
     * 900000 ms is 15 minutes.
     */
    private static int timeToUpdate = 900000;


    /**
     * With lastUpdate cleared, the next needSynchronization call returns true.
     */
    public static void init(){
        listRssItems = null;
        listRssSource = null;
        lastUpdate = null;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes made by the caller show
     * through.
     */
    public static void setRssList(List<RssItem> list){
        listRssItems = list;
    }

    /**
     * Throws NullPointerException if no list is loaded. The whole list is sorted again after
     * adding.
     */
    public static void addToRssList(List<RssItem> list){
        listRssItems.addAll(list);
        Collections.sort(listRssItems);
    }

    public static List<RssItem> getRssList(){
        return listRssItems;
    }

    public static boolean needSynchronization(final Context context)
    {
        Date currentDate = new Date();

        if (lastUpdate == null) return true;
        if (currentDate.getTime() > lastUpdate.getTime() + timeToUpdate)
        {
            return true;
        }
        return false;
    }


    /**
     * Never contacts the server. getFromDatabase assigns a list before reading, so an empty table
     * returns an empty list, and failures arrive as exceptions.
     */
    public static List<RssItem> getList(final Context context) throws Exception {
        if (listRssItems != null) {
            return listRssItems;
        } else {
            getFromDatabase(context);
            if (listRssItems != null) {
                return listRssItems;
            } else {
                return null;
            }
        }
    }

    /**
     * Rows become RssItems with pubDate rebuilt from epoch milliseconds, then the list is sorted
     * in natural order. A failure leaves the partial list cached and rethrows a localized message,
     * and the cursor is closed in finally.
     */
    public static void getFromDatabase(final Context context) throws Exception
    {
        Log.i("Gunners News","Get Rss from DB");
        Cursor cursor = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null);
        listRssItems = new ArrayList<RssItem>();
        try
        {
            while(cursor.moveToNext())
            {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String link = cursor.getString(cursor.getColumnIndex("link"));
                String site = cursor.getString(cursor.getColumnIndex("site"));
                Long longPubDate = cursor.getLong(cursor.getColumnIndex("pubDate"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                Date pubDate = new Date(longPubDate);

                RssItem rssItem =
                        new RssItem
                                (
                                        title,
                                        description,
                                        pubDate,
                                        link,
                                        site,
                                        image
                                );
                listRssItems.add(rssItem);
            }
            Collections.sort(listRssItems);
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.e("Gunners News","Failed to get the Rss in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
        }
        finally
        {
            cursor.close();
        }
    }


    /**
     * Only encoding and IO errors are turned into the localized message; any other exception from
     * NewsParser propagates as it is. An empty or null result changes nothing.
     */
    public static void synchronization(final Context context) throws Exception
    {
        List<RssItem> updatedList;
        try
        {
            updatedList = NewsParser.getArticles(context, 1);
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            Log.e("Gunners News","Failed to get the Rss from the server. (UnsupportedEncodingException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        }catch (IOException e)
        {
            e.printStackTrace();
            Log.e("Gunners News","Failed to get the Rss from the server. (IOException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        }

        if(updatedList != null && updatedList.size()>0)
        {
            lastUpdate = new Date();
            // Filtering runs before the save, so items from sites that are turned off are not
            // stored. The source list is built from the unfiltered items, so those sites still
            // appear in it.
            listRssItems = getActive(context, updatedList);
            listRssSource = checkListSource(updatedList);
            saveDatabase(context);
        }
    }

    /**
     * Needs listRssItems to be loaded first. Appended items are not filtered by preference, not
     * sorted and not saved.
     */
    public static void getMore(final Context context, int page) throws Exception
    {
        List<RssItem> moreList;
        try
        {
            moreList = NewsParser.getArticles(context, page);
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            Log.e("Gunners News","Failed to get the Rss from the server. (UnsupportedEncodingException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        }catch (IOException e)
        {
            e.printStackTrace();
            Log.e("Gunners News","Failed to get the Rss from the server. (IOException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        }

        if(moreList != null && moreList.size()>0)
        {
            listRssItems.addAll(moreList);
        }
    }

    /**
     * Keeps the order of first appearance, so items from sites A, B, A give sources [A, B]. Each
     * Source gets an empty string as its second argument.
     */
    private static List<Source> checkListSource(List<RssItem> updatedList)
    {
        List<Source> listSource = new ArrayList<Source>();

        // One source per distinct site
        outer:for (RssItem rssItem : updatedList){
            for(Source source : listSource){
                if (rssItem.getSite().equals(source.getSite())){
                    continue outer;
                }
            }
            listSource.add(new Source(rssItem.getSite(),""));
        }
        return listSource;
    }

    private static List<RssItem> getActive(Context context, List<RssItem> list)
    {
        List<RssItem> newList = new ArrayList<RssItem>();

        SharedPreferences prefs = context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
        for (RssItem item: list)
        {
            // A site with no stored preference defaults to "1" and is shown, while any other
            // stored value hides it.
            if (prefs.getString(item.getSite(),"1").equals("1"))
            {
                newList.add(item);
            }
        }
        return newList;
    }

    /**
     * Same background delete-then-insert, from a copy taken at the call, as the poll save. Errors
     * are only logged.
     */
    public static void saveDatabase(final Context context) throws Exception
    {
        // The copy is taken here, so changes made to listRssItems after this call do not reach the
        // saved rows.
        final List<RssItem> list = new ArrayList<RssItem>(listRssItems);
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.i("Gunners News","Save Rss in the DB");
                try
                {
                    context.getContentResolver().delete(DataProvider.URI_RSS, null, null);
                    for (RssItem rssItem : list) {
                        context.getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(rssItem));
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("Gunners News","Failed to save the Rss in the database.");
                }
            }
        });
        t.start();
    }
}
