/*
 * Loads, caches and updates the comments of a poll, and posts new comments and abuse reports to
 * the server. getList looks first in the static map, then in the content provider through
 * getFromDatabase, then on the server through synchronization. morePollComments fetches further
 * comments from an offset and merges them into the cached list. When a server read yields
 * comments, they are parsed from XML by parseData, sorted, stored in the map, and saveDatabase
 * rewrites that poll's provider rows on a background thread. The static fields lastUpdate and
 * currentPollId are shared by every poll.
 */
package com.raldebex.arsenal.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.arsenal.R;
import com.raldebex.arsenal.activity.AccountsActivity;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.Comment;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Poll comments are cached per poll id in the static map mapPollComments, backed by the content
 * provider and refreshed from the server. All state is static and shared across callers.
 */
public class UpdatePollComments {

    /**
     * Set only when a server read returns at least one comment, whichever poll it was for; null
     * until then.
     */
    public static Date lastUpdate;
    /**
     * Minimum gap in milliseconds between server refreshes, as checked by needSynchronization.
     */
    public static int timeToUpdate = 1000;
    /**
     * Overwritten by each public read method with the poll it was last called for.
     */
    public static String currentPollId;
    /**
     * Keyed by poll id; each value is kept sorted by Comment's own ordering after every load or
     * merge.
     */
    public static Map<String, List<Comment>> mapPollComments = new HashMap<String, List<Comment>>();

    /**
     * Uses neither its context nor any poll id, so one recent refresh of any poll holds back all
     * of them.
     */
    public static boolean needSynchronization(Context context) {
        Date currentDate = new Date();
        // With lastUpdate at time t, this returns true only once the clock passes t + 1000, so a
        // call at exactly t + 1000 still returns false.
        if (lastUpdate == null || currentDate.getTime() > lastUpdate.getTime() + timeToUpdate) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the same list object held in the map, so later in-place merges by morePollComments
     * show up in it.
     */
    public static List<Comment> getList(Context context, String pollId) throws Exception {
        currentPollId = pollId;
        if (mapPollComments.get(pollId) != null) {
            return mapPollComments.get(pollId);
        }

        // getFromDatabase always stores a list, even an empty one; an empty one leads to the
        // network step, and is returned if the server has no comments either.
        getFromDatabase(context, pollId);
        if (mapPollComments.get(pollId) != null && !mapPollComments.get(pollId).isEmpty()) {
            return mapPollComments.get(pollId);
        }

        // A server error here propagates as an exception even though the empty list from the
        // database is already cached.
        synchronization(context, pollId);
        if (mapPollComments.get(pollId) != null) {
            return mapPollComments.get(pollId);
        }

        return null;
    }

    /**
     * Replaces any cached list for the poll with the rows read from the provider, sorted; the
     * poll-specific URI is the provider's comment URI followed by a slash and the id, such as /42.
     */
    public static void getFromDatabase(Context context, String pollId) throws Exception {
        Log.i("Gunners News", "Get Poll Comments from DB");
        currentPollId = pollId;
        Uri pollCommentsUri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId) ;
        Cursor cursor = context.getContentResolver().query(pollCommentsUri, DataProvider.projection_pollcomment, null, null, null);
        // The entry is created before reading, so a failure part way through leaves a partly
        // filled list in mapPollComments while the exception is thrown.
        mapPollComments.put(pollId, new ArrayList<Comment>());
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id")) != null ? cursor.getString(cursor.getColumnIndex("id")) : null;
                String idPoll = cursor.getString(cursor.getColumnIndex("idPoll")) != null ? cursor.getString(cursor.getColumnIndex("idPoll")) : null;
                String user = cursor.getString(cursor.getColumnIndex("user")) != null ? cursor.getString(cursor.getColumnIndex("user")) : null;
                String message = cursor.getString(cursor.getColumnIndex("message")) != null ? cursor.getString(cursor.getColumnIndex("message")) : null;
                // The stored date is epoch milliseconds, turned back into a Date on the next line.
                Long longDate = cursor.getLong(cursor.getColumnIndex("date"));
                Date date = new Date(longDate);
                String link = cursor.getString(cursor.getColumnIndex("link")) != null ? cursor.getString(cursor.getColumnIndex("link")) : null;
                Comment comment = new Comment(id, idPoll, user, message, date, link);
                mapPollComments.get(pollId).add(comment);
            }
            // Sorting here gives database reads the same order that server reads produce.
            Collections.sort(mapPollComments.get(pollId));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Gunners News", "Failed to get the Poll comments in the database.");
            // Only the localized message reaches the caller; the original cause is printed and
            // logged, not chained.
            throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database)) ;
        } finally {
            // Closed on both success and failure, so a failed read does not leave the cursor open.
            cursor.close();
        }
    }
    
    /**
     * Runs on a new thread and returns at once, so callers never see a failure of the save. The
     * thread writes a copy of the entry taken when this is called, so later changes to the cached
     * list do not reach it.
     */
    public static void saveDatabase(final Context context, final String pollId) throws Exception {
    	// The copy is made on the calling thread; if no list is cached for the poll, the ArrayList
    	// constructor throws NullPointerException here, before any thread starts.
    	final List<Comment> list = new ArrayList<Comment>(mapPollComments.get(pollId));
    	new Thread(new Runnable() {
    		
    		@Override
    		public void run() {

    	        Log.i("Gunners News", "Save Poll Comments in the DB");
    	        try {

    	        	Uri pollCommentsUri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId) ;
    	        	// Deleting the poll's rows first makes the save a full replacement, so rows
    	        	// are not doubled; if an insert fails afterwards, the remaining comments are
    	        	// not written and the deletion stands.
    	        	context.getContentResolver().delete(pollCommentsUri, null, null);
    	        	
    	            for (Comment comment : list) {
    	            	
    	                // Each insert goes to the base comment URI, with its values built by
    	                // DataProvider from the comment.
    	                context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(comment));
    	            }
    	            
    	        } catch (Exception e) {
    	        	
    	            e.printStackTrace();
    	            Log.e("Gunners News", "Failed to save the Poll comment in the database.");
    	                
    	        }
    		}
    	}).start();
       
    }

    /**
     * Builds one Comment per element, taking the first id, user, message, date and link descendant
     * of each; every result is tagged with the pollId passed in rather than a value from the XML.
     */
    private static ArrayList<Comment> parseData(NodeList comments, String pollId) {

        ArrayList<Comment> xmlDatas = new ArrayList<Comment>();

        for (int i = 0; i < comments.getLength(); i++) {

            Element commentXml = (Element) comments.item(i);

            Element idPollCommentXml = (Element)commentXml.getElementsByTagName("id").item(0);
            Element userPollCommentXml = (Element)commentXml.getElementsByTagName("user").item(0);
            Element messagePollCommentXml = (Element)commentXml.getElementsByTagName("message").item(0);
            Element datePollCommentXml = (Element)commentXml.getElementsByTagName("date").item(0);
            Element linkPollCommentXml = commentXml.getElementsByTagName("link") != null ? (Element)commentXml.getElementsByTagName("link").item(0) : null;

            // A comment element without an id, user or message child, or with an empty one, throws
            // NullPointerException here, which the callers turn into their localized error.
            String idPollComment = idPollCommentXml.getFirstChild().getNodeValue();
            String userPollComment = userPollCommentXml.getFirstChild().getNodeValue();
            // The parser can split one text value into several child nodes, for example text
            // followed by a CDATA section; their values are joined in order to rebuild the full
            // string.
            if(userPollCommentXml.getChildNodes().getLength() > 1){
                for(Node nextNode = userPollCommentXml.getFirstChild().getNextSibling(); nextNode != null; nextNode = nextNode.getNextSibling()){
                    userPollComment += nextNode.getNodeValue();
                }
            }
            String messagePollComment = messagePollCommentXml.getFirstChild().getNodeValue();
            if(messagePollCommentXml.getChildNodes().getLength() > 1){
                for(Node nextNode = messagePollCommentXml.getFirstChild().getNextSibling(); nextNode != null; nextNode = nextNode.getNextSibling()){
                    messagePollComment += nextNode.getNodeValue();
                }
            }
            Date datePollComment = null;
            String linkPollComment = null;
            // A missing or empty date leaves the date null; otherwise the text goes through the
            // Date(String) constructor, which throws IllegalArgumentException if it cannot parse
            // it.
            if (datePollCommentXml != null && datePollCommentXml.getFirstChild() != null && !datePollCommentXml.getFirstChild().getNodeValue().equals("")) {
                datePollComment = new Date(datePollCommentXml.getFirstChild().getNodeValue());
            }
            // A missing link or one with no text leaves the link null instead of failing.
            if (linkPollCommentXml != null && linkPollCommentXml.getFirstChild() != null) {
                linkPollComment = linkPollCommentXml.getFirstChild().getNodeValue();
                if(linkPollCommentXml.getChildNodes().getLength() > 1){
                    for(Node nextNode = linkPollCommentXml.getFirstChild().getNextSibling(); nextNode != null; nextNode = nextNode.getNextSibling()){
                        linkPollComment += nextNode.getNodeValue();
                    }
                }

            }

            Comment comment = new Comment(idPollComment, pollId, userPollComment, messagePollComment, datePollComment, linkPollComment);
            xmlDatas.add(comment);
        }
        return xmlDatas;
    }

    /**
     * Fetches the whole comment list for the poll and, only if it is non-empty, replaces the
     * cached list and starts a background save.
     */
    public static void synchronization(Context context, String pollId) throws Exception {
        Log.i("Gunners News", "Synchronization of the Poll Comments");
        currentPollId = pollId;
        HttpsURLConnection httpsConnection = null;
        try {
            URL url = new URL("https://api.example/secure/getPollComments?api_version=2&club=arsenal"
                    + "&language=" + Util.getLanguage(context) + "&pollId="  + pollId);

            httpsConnection = (HttpsURLConnection) url.openConnection();

            // This exception is caught by the outer catch below and rethrown with the same
            // message.
            if (httpsConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Gunners News", "Failed to Synchronize the Poll comments");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
            } else {

                ArrayList<Comment> comments = new ArrayList<Comment>();
                InputStream in = httpsConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Turning off external general and parameter entities keeps the parser from
                    // loading outside content named in the response; parsers that reject these
                    // features still parse with their defaults.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // features not supported by this parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(in);
                Element root = doc.getDocumentElement();


                NodeList commentsXml = root.getElementsByTagName("comment");

                // A response with no comment elements leaves the list empty, so neither the cache,
                // lastUpdate nor the database changes.
                if (commentsXml != null && commentsXml.getLength() > 0) {
                    comments = parseData(commentsXml, pollId);
                }

                if (comments != null && comments.size() > 0) {
                    lastUpdate = new Date();

                    // A fresh list is stored, so callers holding the previously returned list do
                    // not see this refresh.
                    List<Comment> list = new ArrayList<Comment>();
                    list.addAll(comments);
                    Collections.sort(list);

                    mapPollComments.put(pollId, list);
                    // Called after the put because saveDatabase copies whatever the map holds for
                    // the poll at that moment.
                    UpdatePollComments.saveDatabase(context, pollId);
                }
            }
        } catch (Exception e) {
            Log.e("Gunners News", "Failed to Synchronize the Poll comments");
            // Every failure, including a bad status, network errors and XML parse errors, reaches
            // the caller as this one localized message.
            throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments)) ;
        } finally {
            if (httpsConnection != null) {
                // Runs on every path, including failures after the connection was opened.
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * The min parameter tells the server how many comments the caller already has; for example
     * with 20 cached, min=20 is sent and the returned comments are appended and the whole list is
     * sorted again.
     */
    public static void morePollComments(Context context, String pollId, int currentPollCommentsNumber) throws Exception {
        Log.i("Gunners News", "More Poll Comments");
        currentPollId = pollId;
        HttpsURLConnection httpsConnection = null;
        try {
            URL url = new URL("https://api.example/secure/getPollComments?api_version=2&club=arsenal"
                    + "&language=" + Util.getLanguage(context) + "&pollId="  + pollId + "&min=" + currentPollCommentsNumber);

            httpsConnection = (HttpsURLConnection) url.openConnection();

            if (httpsConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Gunners News", "Failed to add more poll comments");
                throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
            } else {

                ArrayList<Comment> comments = new ArrayList<Comment>();
                InputStream in = httpsConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // features not supported by this parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(in);
                Element root = doc.getDocumentElement();


                NodeList commentsXml = root.getElementsByTagName("comment");

                if (commentsXml != null && commentsXml.getLength() > 0) {
                    comments = parseData(commentsXml, pollId);
                }

                if (comments != null && comments.size() > 0) {
                    lastUpdate = new Date();

                    List<Comment> list = null;
                    // The cached list is extended in place, so a list returned earlier by getList
                    // sees the new comments; nothing removes a comment that is already present.
                    if(mapPollComments.get(pollId) != null && !mapPollComments.get(pollId).isEmpty()) {
                        list = mapPollComments.get(pollId);
                    } else {
                        // With no cached comments, the page fetched becomes the whole list.
                        list = new ArrayList<Comment>();
                    }
                    list.addAll(comments);
                    Collections.sort(list);

                    mapPollComments.put(pollId, list);
                    UpdatePollComments.saveDatabase(context, pollId);
                }
            }
        } catch (Exception e) {
            Log.e("Gunners News", "Failed to add more poll comments");
            throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments)) ;
        } finally {
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * Returns an empty string on success, "unknown" when the server reports no logged-in user, and
     * otherwise a localized error message.
     */
    public static String addPollComment(Context context, String pollId, String message, String link, String device) {

        DefaultHttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();

            List<NameValuePair> qparams = new ArrayList<NameValuePair>();

            // Null arguments are sent as empty values, so all six parameters are always present in
            // the query.
            if (pollId != null) {
                qparams.add(new BasicNameValuePair("pollId", pollId));
            } else {
                qparams.add(new BasicNameValuePair("pollId", ""));
            }
            if (message != null) {
                qparams.add(new BasicNameValuePair("message", message));
            } else {
                qparams.add(new BasicNameValuePair("message", ""));
            }
            if (link != null) {
                qparams.add(new BasicNameValuePair("link", link));
            } else {
                qparams.add(new BasicNameValuePair("link", ""));
            }
            if (device != null) {
                qparams.add(new BasicNameValuePair("device", device));
            } else {
                qparams.add(new BasicNameValuePair("device", ""));
            }

            qparams.add(new BasicNameValuePair("club", "arsenal"));
            qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            // Encodes names and values as an application/x-www-form-urlencoded query in UTF-8.
            String paramString = URLEncodedUtils.format(qparams, "UTF-8");

            String url = "https://api.example/secure/addPollComment?" + paramString;
            HttpGet httpGet = new HttpGet(url);
            // The stored session cookie is what lets the server know which user is posting.
            httpGet.setHeader("Cookie", Util.getCookie(context));

            HttpResponse response = httpclient.execute(httpGet);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is read; an empty body gives null, the contains call
            // throws, and the catch returns the save error.
            String line = rd.readLine();
            // The banish check comes first, so a line also containing failed is still reported as
            // a ban.
            if (line.contains("banish")) {
                return context.getResources().getString(R.string.error_banish);
            } else if (line.contains("user unknown") || line.contains("not logged in")) {
                // Starts the accounts screen straight from the given context before returning the
                // marker.
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (line.contains("failed")) {
                return context.getResources().getString(R.string.error_save);
            }
            else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        } finally {
            if (httpclient != null) {
                // Shuts down the client's connection manager on every path, since a new client is
                // created on each call.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }
    
    /**
     * Reports a comment to the server with the same query building, cookie and first-line reply
     * checks as addPollComment, and returns the same empty, "unknown" or error-message results.
     */
    public static String addAbuse(Context context, String pollCommentId) {

        DefaultHttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();

            List<NameValuePair> qparams = new ArrayList<NameValuePair>();

            if (pollCommentId != null) {
            	qparams.add(new BasicNameValuePair("pollCommentId", pollCommentId));
            } else {
            	qparams.add(new BasicNameValuePair("pollCommentId", ""));
            }

            qparams.add(new BasicNameValuePair("club", "arsenal"));
            qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            String paramString = URLEncodedUtils.format(qparams, "UTF-8");

            // Only pollCommentId, club and language are sent; the reported comment is not removed
            // from the cache or database here.
            String url = "https://api.example/secure/addAbusePollComment?" + paramString;
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Cookie", Util.getCookie(context));

            HttpResponse response = httpclient.execute(httpGet);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = rd.readLine();
            if (line.contains("banish")) {
                return context.getResources().getString(R.string.error_banish);
            } else if (line.contains("user unknown") || line.contains("not logged in")) {
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (line.contains("failed")) {
                return context.getResources().getString(R.string.error_save);
            }
            else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null first line, is reported with the same save error
            // message.
            return context.getResources().getString(R.string.error_save);
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }
}
