/*
 * Keeps a process-wide cache of polls in static fields and fills it in up to three steps: memory
 * first, then the content provider table, then an HTTPS request that returns XML. Each server
 * fetch parses every poll element into a Poll and sorts the batch. A full sync replaces the static
 * list, stamps lastUpdate and rewrites the table on a background thread, while morePolls appends
 * to the list already loaded, so it needs one to exist first. needSynchronization compares
 * lastUpdate with a 10-second window so callers can decide when to sync again. The three submit
 * methods send GET requests carrying the session cookie and map the first response line to a
 * localized message, an "unknown" marker, or an empty string for success.
 */
package com.raldebex.arsenal.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.arsenal.R;
import com.raldebex.arsenal.activity.AccountsActivity;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.Poll;
import com.raldebex.arsenal.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePolls {

    /**
     * Set only by a synchronization that returned at least one poll; null means no such sync has
     * happened in this process.
     */
    public static Date lastUpdate;
    /**
     * Shared cache read by getList; getFromDatabase and synchronization replace it, and morePolls
     * appends to it.
     */
    public static List<Poll> listPoll;
    /**
     * Milliseconds, so 10000 means data older than 10 seconds counts as stale.
     */
    public static int timeToUpdate = 10000;


    /**
     * True when no sync has succeeded yet or when more than timeToUpdate ms have passed. Example:
     * lastUpdate at 1,000,000 ms and now at 1,010,001 gives true, while now at exactly 1,010,000
     * gives false because the comparison is strict. The context argument is not read.
     */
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
     * Lookup order is memory, then database, then server. An empty table leads to the server; if it
     * has no polls either, the empty list from the database is returned.
     */
    public static List<Poll> getList(final Context context) throws Exception {
        // A non-null cache is returned even when empty, so once a list is loaded this method never
        // reloads it.
        if (listPoll != null) {
            return listPoll;
        } else {
            getFromDatabase(context);
            if (listPoll != null && !listPoll.isEmpty()) {
                return listPoll;
            } else {
                // Reached with listPoll set to the empty list from the database. If the server
                // sends no polls that empty list is returned, and network or parse failures
                // propagate to the caller as exceptions.
                synchronization(context);
                if (listPoll != null) {
                    return listPoll;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * listPoll is replaced with a new empty list before any row is read. If reading fails midway,
     * the partial list stays in the cache and the error is rethrown with a localized message.
     */
    public static void getFromDatabase(final Context context) throws Exception {
        Log.i("Gunners News","Get Poll from DB");
        Cursor cursor = context.getContentResolver().query(DataProvider.URI_POLL, DataProvider.projection_poll, null, null, null);
        listPoll = new ArrayList<Poll>();
        try
        {
            while(cursor.moveToNext())
            {
                String id = cursor.getString(cursor.getColumnIndex("id"))!=null?cursor.getString(cursor.getColumnIndex("id")):null;
                String user = cursor.getString(cursor.getColumnIndex("user"))!=null?cursor.getString(cursor.getColumnIndex("user")):null;
                String title = cursor.getString(cursor.getColumnIndex("title"))!=null?cursor.getString(cursor.getColumnIndex("title")):null;
                // Dates are stored as epoch milliseconds and rebuilt with new Date(long).
                Long longDate = cursor.getLong(cursor.getColumnIndex("date"));
                Date date = new Date(longDate);
                Long longLastComment = cursor.getLong(cursor.getColumnIndex("lastComment"));
                Date lastComment = new Date(longLastComment);
                // Checking getString first keeps a NULL count as null instead of reading it as a
                // number.
                Integer iLikeNum = cursor.getString(cursor.getColumnIndex("iLikeNum"))!=null?cursor.getInt(cursor.getColumnIndex("iLikeNum")):null;
                Integer iDislikeNum = cursor.getString(cursor.getColumnIndex("iDislikeNum"))!=null?cursor.getInt(cursor.getColumnIndex("iDislikeNum")):null;
                Integer iDontcareNum = cursor.getString(cursor.getColumnIndex("iDontcareNum"))!=null?cursor.getInt(cursor.getColumnIndex("iDontcareNum")):null;
                Integer nbComments = cursor.getString(cursor.getColumnIndex("nbComments"))!=null?cursor.getInt(cursor.getColumnIndex("nbComments")):null;
                Poll poll =
                        new Poll
                                (
                                        id,
                                        user,
                                        title,
                                        date,
                                        lastComment,
                                        iLikeNum,
                                        iDislikeNum,
                                        iDontcareNum,
                                        nbComments
                                );
                listPoll.add(poll);
            }
            // Sorted with Poll's natural order, the same order that synchronization gives its
            // list.
            Collections.sort(listPoll);
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.e("Gunners News","Failed to get the Poll in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
        }
        finally
        {
            // Runs on both the success and the failure path, so the cursor is always released.
            cursor.close();
        }
    }

    /**
     * Returns at once. The thread empties the table and then refills it from a copy of listPoll
     * taken at the call. Failures are only logged and never reach the caller.
     */
    public static void saveDatabase(final Context context) throws Exception
    {
        final List<Poll> list = new ArrayList<Poll>(listPoll);
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.i("Gunners News","Save Poll in the DB");
                try
                {
                    // Every row is deleted before the rows are inserted one at a time, so a query
                    // made while this thread runs can see an empty or partial table.
                    context.getContentResolver().delete(DataProvider.URI_POLL, null, null);
                    for (Poll poll : list) {
                        // DataProvider.addPoll supplies the row values that are passed to insert
                        // for each poll.
                        context.getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(poll));
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("Gunners News","Failed to save the Poll in the database.");
                }
            }
        });
        t.start();
    }

    /**
     * id, user, title and the four counts must each have a text child; otherwise a
     * NullPointerException or NumberFormatException reaches the caller, which rethrows its own
     * message. The two dates are optional: a missing element, no child, or empty text gives null.
     * The local listPoll hides the static field of the same name.
     */
    private static ArrayList<Poll> parseData(NodeList nodesPoll) {
        ArrayList<Poll> listPoll = new ArrayList<Poll>();

        for (int i = 0; i < nodesPoll.getLength(); i++) {
            Element poll = (Element) nodesPoll.item(i);
            // item(0) takes the first element with this tag at any depth below the poll element.
            Element elemId = (Element) poll.getElementsByTagName("id").item(0);
            Element elemUser = (Element) poll.getElementsByTagName("user").item(0);
            Element elemTitle = (Element) poll.getElementsByTagName("title").item(0);
            Element elemDate = (Element) poll.getElementsByTagName("date").item(0);
            Element elemLastComment = (Element) poll.getElementsByTagName("lastComment").item(0);
            Element elemILikeNum = (Element) poll.getElementsByTagName("iLikeNum").item(0);
            Element elemIDislikeNum = (Element) poll.getElementsByTagName("iDislikeNum").item(0);
            Element elemIDontcareNum = (Element) poll.getElementsByTagName("iDontcareNum").item(0);
            Element elemNbComments = (Element) poll.getElementsByTagName("nbComments").item(0);
            String id = elemId.getFirstChild().getNodeValue();
            String user = elemUser.getFirstChild().getNodeValue();
            // Text may be split into several child nodes; join them
            if (elemUser.getChildNodes().getLength()>1){
                // Example: text children "Tom" and " Smith" are joined into "Tom Smith".
                Node nodeTemp = elemUser.getFirstChild().getNextSibling();
                while (nodeTemp !=null){
                    user+=nodeTemp.getNodeValue();
                    nodeTemp = nodeTemp.getNextSibling();
                }
            }
            String title = elemTitle.getFirstChild().getNodeValue();
            // Same joining as for user, for titles whose text is split across several child nodes.
            if (elemTitle.getChildNodes().getLength()>1){
                Node nodeTemp = elemTitle.getFirstChild().getNextSibling();
                while (nodeTemp !=null){
                    title+=nodeTemp.getNodeValue();
                    nodeTemp = nodeTemp.getNextSibling();
                }
            }
            Date date;
            Date lastComment;
            if (elemDate!=null && elemDate.getFirstChild()!=null && !elemDate.getFirstChild().getNodeValue().equals("")){
                // Date(String) throws IllegalArgumentException for text it cannot parse, which
                // ends the whole parse.
                date = new Date(elemDate.getFirstChild().getNodeValue());
            }
            else{
                date = null;
            }
            if (elemLastComment!=null && elemLastComment.getFirstChild()!=null && !elemLastComment.getFirstChild().getNodeValue().equals("")){
                lastComment = new Date(elemLastComment.getFirstChild().getNodeValue());
            }
            else{
                lastComment = null;
            }

            // Integer.valueOf throws NumberFormatException on non-numeric text. The value is
            // unboxed to int, so counts parsed here are never null, unlike counts read from the
            // database.
            int iLikeNum = Integer.valueOf(elemILikeNum.getFirstChild().getNodeValue());
            int iDislikeNum = Integer.valueOf(elemIDislikeNum.getFirstChild().getNodeValue());
            int iDontcareNum = Integer.valueOf(elemIDontcareNum.getFirstChild().getNodeValue());
            int nbComments = Integer.valueOf(elemNbComments.getFirstChild().getNodeValue());

            Poll pollObject =
                    new Poll(
                            id,
                            user,
                            title,
                            date,
                            lastComment,
                            iLikeNum,
                            iDislikeNum,
                            iDontcareNum,
                            nbComments
                    );
            listPoll.add(pollObject);
        }
        return listPoll;
    }

    /**
     * On HTTP 200 the XML body is parsed. A non-empty result replaces the cache in sorted order,
     * stamps lastUpdate and starts the background save. Zero polls leave listPoll and lastUpdate
     * unchanged, so needSynchronization keeps returning true. Every failure, including a non-200
     * status, is logged and rethrown as one localized message, and the connection is disconnected
     * in either case.
     */
    public static void synchronization(final Context context) throws Exception
    {
        Log.i("Gunners News","Synchronization of the Polls");
        HttpsURLConnection urlConnection = null;
        try
        {
            URL url = new URL("https://api.example/secure/getPolls" +
                    "?api_version=2" +
                    "&club=arsenal" +
                    "&language="+Util.getLanguage(context));
            urlConnection = (HttpsURLConnection) url.openConnection();
            // getResponseCode sends the request. The exception thrown here is caught below and
            // replaced by the same message.
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Gunners News","Failed to Synchronize the Polls");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
            }
            ArrayList<Poll> listPoll = new ArrayList<Poll>();
            InputStream inputStream = urlConnection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With expansion turned off, entity references are kept as separate nodes instead of
            // being merged into the surrounding text, so the text can arrive as several child
            // nodes.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            // Matches poll elements at any depth below the root, not only its direct children.
            NodeList nodesPolls = doc.getDocumentElement().getElementsByTagName("poll");
            if (nodesPolls.getLength() > 0) {
                listPoll = parseData(nodesPolls);
            }
            // This is the local list, which is never null here, so only the size check decides.
            if (listPoll != null && listPoll.size()>0)
            {
                lastUpdate = new Date();
                // A new list is built rather than changing the old one, so a list that getList
                // returned earlier keeps its old contents.
                UpdatePolls.listPoll = new ArrayList<Poll>();
                UpdatePolls.listPoll.addAll(listPoll);
                Collections.sort(UpdatePolls.listPoll);
                // The save runs on another thread, from a copy of the static list taken now.
                saveDatabase(context);
            }
        }catch(Exception e)
        {
            Log.e("Gunners News","Failed to Synchronize the Polls");
            e.printStackTrace();
            throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
        }
        finally
        {
            // Runs whether or not the request succeeded.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Fetches polls starting at from, which is sent as min, and appends them to the static list.
     * Each page is sorted on its own before being added at the end. lastUpdate and the table are
     * left untouched. Unlike synchronization, the catch here prints no stack trace.
     */
    public static void morePolls(final Context context, int from) throws Exception
    {
        Log.i("Gunners News","MorePolls");
        HttpsURLConnection urlConnection = null;
        try
        {
            URL url = new URL("https://api.example/secure/getPolls" +
                    "?api_version=2" +
                    "&club=arsenal" +
                    "&language="+Util.getLanguage(context)+
                    "&min="+from);
            urlConnection = (HttpsURLConnection) url.openConnection();
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Gunners News","Failed to add more Polls");
                throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
            }
            ArrayList<Poll> listPoll = new ArrayList<Poll>();
            InputStream inputStream = urlConnection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            NodeList nodesPolls = doc.getDocumentElement().getElementsByTagName("poll");
            if (nodesPolls.getLength() > 0) {
                listPoll = parseData(nodesPolls);
            }
            if (listPoll != null && listPoll.size()>0) {
                Collections.sort(listPoll);
                // Needs a list already loaded by getList or synchronization. If the cache is null,
                // this throws and the catch turns it into the add-more error.
                UpdatePolls.listPoll.addAll(listPoll);
            }
        }catch(Exception e)
        {
            Log.e("Gunners News","Failed to add more Polls");
            throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
        }
        finally
        {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }


    /**
     * Submits a new poll title along with the device string, and null arguments are sent as empty
     * values. Only the first response line is checked, in this order: "banish", then the two
     * session phrases, then "failed". An empty body makes readLine return null, and the resulting
     * exception maps to the save error like any other failure.
     */
    public static String addPoll(Context context, String title, String device)
    {
        DefaultHttpClient client = null;
        try
        {

            client = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (title!=null)
                params.add(new BasicNameValuePair("title", title));
            else
                params.add(new BasicNameValuePair("title", ""));
            if (device!=null)
                params.add(new BasicNameValuePair("device", device));
            else
                params.add(new BasicNameValuePair("device", ""));
            params.add(new BasicNameValuePair("club", "arsenal"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            // Form encoding of each pair, for example a title of "A B" becomes title=A+B.
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            String url = "https://api.example/secure/addPoll?" + paramString;

            HttpGet httpGet = new HttpGet(url);
            // The cookie from Util.getCookie carries the session, and the server's reply decides
            // whether the user counts as logged in.
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = client.execute(httpGet);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            String line = rd.readLine();

            if (line.contains("banish")) {
                return context.getResources().getString(R.string.error_banish);
            } else if (line.contains("user unknown") || line.contains("not logged in")) {
                // Opens the account screen so the user can sign in, then returns "unknown" so the
                // caller can tell this case apart from an error message.
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (line.contains("failed")) {
                return context.getResources().getString(R.string.error_save);
            } else {
                return "";
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
        finally
        {
            // Shutting down the connection manager releases its connections whether the request
            // succeeded or threw.
            if (client != null) client.getConnectionManager().shutdown();
        }
    }

    /**
     * Same request and response handling as addPoll. The score is sent as its decimal string, so 1
     * becomes score=1, and a null pollId or score is sent as an empty value.
     */
    public static String addVote(Context context, String pollId, Integer score)
    {
        DefaultHttpClient client = null;
        try
        {

            client = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (pollId!=null)
                params.add(new BasicNameValuePair("pollId", pollId));
            else
                params.add(new BasicNameValuePair("pollId", ""));
            if (score!=null)
                params.add(new BasicNameValuePair("score", score.toString()));
            else
                params.add(new BasicNameValuePair("score", ""));
            params.add(new BasicNameValuePair("club", "arsenal"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            String paramString = URLEncodedUtils.format(params, "UTF-8");
            String url = "https://api.example/secure/addVote?" + paramString;

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = client.execute(httpGet);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            String line = rd.readLine();

            if (line.contains("banish")) {
                return context.getResources().getString(R.string.error_banish);
            } else if (line.contains("user unknown") || line.contains("not logged in")) {
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (line.contains("failed")) {
                return context.getResources().getString(R.string.error_save);
            } else {
                return "";
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
        finally
        {
            if (client != null) client.getConnectionManager().shutdown();
        }

    }

    /**
     * Reports a poll using only pollId, club and language; the response is mapped the same way as
     * in addVote.
     */
    public static String addAbuse(Context context, String pollId)
    {
        DefaultHttpClient client = null;
        try
        {

            client = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (pollId!=null)
                params.add(new BasicNameValuePair("pollId", pollId));
            else
                params.add(new BasicNameValuePair("pollId", ""));

            params.add(new BasicNameValuePair("club", "arsenal"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            String paramString = URLEncodedUtils.format(params, "UTF-8");
            String url = "https://api.example/secure/addAbusePoll?" + paramString;

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = client.execute(httpGet);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            String line = rd.readLine();

            if (line.contains("banish")) {
                return context.getResources().getString(R.string.error_banish);
            } else if (line.contains("user unknown") || line.contains("not logged in")) {
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (line.contains("failed")) {
                return context.getResources().getString(R.string.error_save);
            } else {
                return "";
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
        finally
        {
            if (client != null) client.getConnectionManager().shutdown();
        }

    }

}
