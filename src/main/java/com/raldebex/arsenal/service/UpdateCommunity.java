/*
 * Keeps one shared, sorted list of community posts in static fields and fills it from a content
 * provider or from XML fetched from a remote service. It also sends new posts and abuse reports to
 * that service. getList tries the in-memory list first, then the database through getFromDatabase,
 * then the server through synchronization. synchronization replaces the list, stamps lastUpdate
 * and hands a copy to saveDatabase, which rewrites the table on a background thread. moreCommunity
 * appends another page to the existing list, so the list must already be loaded.
 * needSynchronization measures the time since lastUpdate against timeToUpdate.
 */
package com.raldebex.arsenal.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.arsenal.R;
import com.raldebex.arsenal.activity.AccountsActivity;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.Community;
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

public class UpdateCommunity {

	/**
	 * Milliseconds, because needSynchronization adds it to Date.getTime() values; 1000 means the
	 * list counts as stale one second after the last successful synchronization.
	 */
	public static int timeToUpdate = 1000;
	/**
	 * Set only by synchronization, and only when the server returned at least one post; while it
	 * is null, needSynchronization always answers true.
	 */
	public static Date lastUpdate;
	/**
	 * Shared cache that getList returns directly. getFromDatabase and synchronization replace it
	 * with a new list, while moreCommunity appends to it in place.
	 */
	public static List<Community> listCommunity;

	/**
	 * Return true if the Community list need to be synchronized.
	 */
	public static boolean needSynchronization(Context context) {
		Date date = new Date();
		// Example: with lastUpdate at 10,000 ms and timeToUpdate 1000, a call at 10,500 returns
		// false (10,500 is not greater than 11,000) and a call at 11,001 returns true.
		if (lastUpdate == null || date.getTime() > (lastUpdate.getTime() + timeToUpdate)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Return the current list.
	 */
	public static List<Community> getList(Context context) throws Exception {
		// An already loaded list is returned even when it is empty, so no database read or server
		// call happens after the first load.
		if (listCommunity != null) {
			return listCommunity;
		}
		
		// getFromDatabase always assigns a new list before reading, so after it returns
		// listCommunity is non-null and only emptiness decides whether the server is asked.
		getFromDatabase(context);
		
		if (listCommunity != null && !listCommunity.isEmpty()) {
			return listCommunity;
		}
		
		// synchronization replaces the list only when the server sends at least one post;
		// otherwise the empty list from the database is what gets returned.
		synchronization(context);
		
		if (listCommunity != null) {
			return listCommunity;
		}
		
		return null;
	}
	
	/**
	 * Get the Community list from the database.
	 */
	public static void getFromDatabase(Context context) throws Exception {
        Log.i("Gunners News", "Get Community from DB");
        // Select all the Community in the Database
        Cursor cursor = context.getContentResolver().query(DataProvider.URI_COMMUNITY, 
        		DataProvider.projection_community, 
    			null, 
    			null, 
    			null);
        
        // The list is replaced before the rows are read, so a failure partway leaves the rows read
        // so far in the shared field while the exception propagates.
        listCommunity = new ArrayList<Community>();
        
        try {
        	// Get the information
            while (cursor.moveToNext()) {
            	String id = null;
                if (cursor.getString(cursor.getColumnIndex("id")) != null) {
                	id = cursor.getString(cursor.getColumnIndex("id"));
                }
                
                String user = null;
                if (cursor.getString(cursor.getColumnIndex("user")) != null) {
                	user = cursor.getString(cursor.getColumnIndex("user"));
                }
                
                String message = null;
                if (cursor.getString(cursor.getColumnIndex("message")) != null) {
                	message = cursor.getString(cursor.getColumnIndex("message"));
                }
                
                String link = null;
                if (cursor.getString(cursor.getColumnIndex("link")) != null) {
                	link = cursor.getString(cursor.getColumnIndex("link"));
                }
                
                Date date = null;
                // The date column holds milliseconds since the epoch, and new Date turns it back
                // into the same instant that was stored.
                Long dateCommunity = cursor.getLong(cursor.getColumnIndex("date"));
                date = new Date(dateCommunity);
                
            	// Create the Community
                Community community = new Community(id, user, message, link, date);
                
            	// Add the Community in the List
            	listCommunity.add(community);
            }
            
            // Sort the Community list
            Collections.sort(listCommunity);
            
        }
        catch(Exception e) {
        	e.printStackTrace();
			Log.e("Gunners News", "Failed to get the Community in the database.");
			// Every failure, whatever its cause, reaches the caller as a plain Exception with a
			// localized message; the original cause is only printed and logged.
			throw new Exception(context.getResources().getString(R.string.error_get_community_database));
        }
        finally {
        	// Runs on success and on failure, so the cursor is closed even when the exception
        	// above is thrown.
        	cursor.close();
        }
	}
	
	/**
	 * Save in background the Community list in the database.
	 */
	public static void saveDatabase(final Context context) throws Exception {
        // Copies the list before the thread starts, so a later replacement or append to
        // listCommunity does not change what this thread writes.
        final List<Community> list = new ArrayList<Community>(listCommunity);
        // The caller returns as soon as the thread starts, and errors inside it are only logged;
        // the throws clause never carries a failure from the write.
        Thread t = new Thread(new Runnable() {
            public void run() {
            	try {
	    	        // Delete all the Community in the Database
	        		context.getContentResolver().delete(DataProvider.URI_COMMUNITY, null, null);
	        		
	            	// Add all the Community in the Database
	                for (Community community : list) {
	                	// All rows are deleted first and then inserted one by one, so until the
	                	// loop ends the table holds only part of the list, and an error midway
	                	// leaves it that way.
	                	context.getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(community));
	                }
            	}
                catch(Exception e) {
                	e.printStackTrace();
        			Log.e("Gunners News", "Failed to save the Community in the database.");
                }
            }
	    });
        t.start();
	}
	
	/**
	 * Parse the data.
	 */
	private static ArrayList<Community> parseData(NodeList nodes) {
		// This local list shadows the static field of the same name, so parsing never touches the
		// cached list.
		ArrayList<Community> listCommunity = new ArrayList<Community>();
		
		// For each Node 
		for(int i = 0 ; i < nodes.getLength(); i++) {
			// Only the first matching child of each tag is used. A missing or empty id, user or
			// message element makes getFirstChild return null, and the resulting exception reaches
			// the caller's catch block.
			Element element = (Element) nodes.item(i);
			Element idElement = (Element) element.getElementsByTagName("id").item(0);
			Element userElement = (Element) element.getElementsByTagName("user").item(0);
			Element messageElement = (Element) element.getElementsByTagName("message").item(0);
			Element linkElement = null;
			if (element.getElementsByTagName("link") != null) {
				linkElement = (Element) element.getElementsByTagName("link").item(0);
			}
			Element dateElement = (Element) element.getElementsByTagName("date").item(0);
			Element verifiedUserElement = (Element) element.getElementsByTagName("verifiedUser").item(0);
			
			// Get the id
            String id = idElement.getFirstChild().getNodeValue();
            
            // Get the user
            String user = userElement.getFirstChild().getNodeValue();
          	// Text split into several child nodes is joined in order: the first child's value,
          	// then each sibling's value. For example, a text node "Go " followed by a CDATA
          	// section "Gunners" gives "Go Gunners".
          	if (userElement.getChildNodes().getLength() > 1) {
          		Node nextNode = userElement.getFirstChild().getNextSibling();
          		while (nextNode != null) {
          			user += nextNode.getNodeValue();
          			nextNode = nextNode.getNextSibling();
          		}
          		
          	}
            
            // Get the message
            String message = messageElement.getFirstChild().getNodeValue();
          	if (messageElement.getChildNodes().getLength() > 1) {
          		Node nextNode = messageElement.getFirstChild().getNextSibling();
          		while (nextNode != null) {
          			message += nextNode.getNodeValue();
          			nextNode = nextNode.getNextSibling();
          		}
          		
          	}
          	
          	// Get the date
            Date date = null;
            // An absent or empty date element leaves the date null. Otherwise the deprecated
            // Date(String) constructor parses text such as "Sat, 12 Aug 1995 13:30:00 GMT" and
            // throws IllegalArgumentException for text it cannot read.
            if (dateElement != null && dateElement.getFirstChild() != null && !dateElement.getFirstChild().getNodeValue().equals("")) {
            	date = new Date(dateElement.getFirstChild().getNodeValue());
            }
            
          	// Get the link
          	String link = null;
          	// The link stays null when the element is absent or has no content; otherwise its
          	// child values are joined in the same way as user and message.
          	if (linkElement != null && linkElement.getFirstChild() != null) {
          		link = linkElement.getFirstChild().getNodeValue();
          		if (linkElement.getChildNodes().getLength() > 1) {
              		Node nextNode = linkElement.getFirstChild().getNextSibling();
              		while (nextNode != null) {
              			link += nextNode.getNodeValue();
              			nextNode = nextNode.getNextSibling();
              		}
              		
              	}
          	}
          
          	// Create the Community object
            Community community = new Community(id, user, message, link, date);
            
    		// Add the Community in the List
            listCommunity.add(community);

        }
		
		return listCommunity;
	}
	
	/**
	 * Synchronize the Community list with the server.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("Gunners News", "Synchronization of the Community");
        HttpsURLConnection urlConnection = null;
        try {
        	// The query always carries api_version=2 and club=arsenal, plus the language that
        	// Util.getLanguage reports for this context.
        	URL url = new URL("https://forums.example/secure/getCommunity" + "?api_version=2"
        												+ "&club=arsenal"
        												+ "&language=" + Util.getLanguage(context));
    		urlConnection = (HttpsURLConnection) url.openConnection();
    		// Any status other than 200 throws inside the try, so the catch below rethrows it with
    		// the same localized message as a network or parse failure.
    		if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
    			ArrayList<Community> listCommunityApi = new ArrayList<Community>();
	        	InputStream iS = urlConnection.getInputStream();
	       		DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
	       		DocumentBuilder dB = dbF.newDocumentBuilder();
	       		Document document = dB.parse(iS);
	       		
	       		// Get the data of the Node with the corresponding tag name
	       		Element element = document.getDocumentElement();
	       		NodeList nodes = element.getElementsByTagName("community");
	       		
                // If we found any
	       		if (nodes.getLength() > 0) {
	       			// With no community elements the list stays empty, so the cache, lastUpdate
	       			// and the database all stay unchanged: an empty answer neither clears the
	       			// posts nor counts as an update.
	       			listCommunityApi = parseData(nodes);
	       		}
	       			       		
	       		// Update the List
	       		if (listCommunityApi != null && listCommunityApi.size() > 0) {
	       			// Stamped only for a non-empty answer, so an empty answer leaves
	       			// needSynchronization returning true.
	       			lastUpdate = new Date();
	       			
	       			// Update the list
	       			listCommunity = new ArrayList<Community>();
	       			// A new list object is built, so a reference that an earlier getList call
	       			// handed out keeps the old contents.
	       			listCommunity.addAll(listCommunityApi);
	       			
	       			// Sort the Community list
		            Collections.sort(listCommunity);
		            
	       			// Save in the database
	       			saveDatabase(context);
	       		}
	       					
    		}
    		// Else, there is a problem
    		else {
				Log.e("Gunners News", "Failed to Synchronize the Community");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
    		}

        }
        catch(Exception e) {
        	e.printStackTrace();
			Log.e("Gunners News", "Failed to Synchronize the Community");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
        }
        finally {
        	if (urlConnection != null) {
        		// Runs on success and on failure, so the connection is released after every
        		// attempt.
        		urlConnection.disconnect();
        	}
        }
 	}
	
	/**
	 * Add Community to the list.
	 */
	public static void moreCommunity(Context context, int min) throws Exception {
		Log.i("Gunners News", "More Communities");
        HttpsURLConnection urlConnection = null;
        try {
        	// Same request as synchronization plus the min value as given by the caller.
        	URL url = new URL("https://forums.example/secure/getCommunity" + "?api_version=2"
        												+ "&club=arsenal"
        												+ "&language=" + Util.getLanguage(context)
        												+ "&min=" + min);
    		urlConnection = (HttpsURLConnection) url.openConnection();
    		if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
    			ArrayList<Community> listCommunityApi = new ArrayList<Community>();
	        	InputStream iS = urlConnection.getInputStream();
	       		DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
	       		DocumentBuilder dB = dbF.newDocumentBuilder();
	       		Document document = dB.parse(iS);
	       		
	       		// Get the data of the Node with the corresponding tag name
	       		Element element = document.getDocumentElement();
	       		NodeList nodes = element.getElementsByTagName("community");
	       		
                // If we found any
	       		if (nodes.getLength() > 0) {
	       			listCommunityApi = parseData(nodes);
	       		}
	       			       		
	       		// Update the List
	       		if (listCommunityApi != null && listCommunityApi.size() > 0) {
		            // Sort the Community list
		            Collections.sort(listCommunityApi);
	       			// If listCommunity was never loaded this throws, and the catch reports it as
	       			// the generic add-more error.
	       			listCommunity.addAll(listCommunityApi);
	       		}
	       					
    		}
    		// Else, there is a problem
    		else {
				Log.e("Gunners News", "Failed to add more communities");
				throw new Exception(context.getResources().getString(R.string.error_add_more_community));
    		}
        }
        catch(Exception e) {
        	e.printStackTrace();
			Log.e("Gunners News", "Failed to add more communities");
			throw new Exception(context.getResources().getString(R.string.error_add_more_community));
        }
        finally {
        	if (urlConnection != null) {
        		urlConnection.disconnect();
        	}
        }
 	}

	/**
	 * Add Community to the club's discussion table in the server.
	 */
	public static String addCommunity(Context context, String message, String link, String device) {
        
		DefaultHttpClient client = null;
		try {
            client = new DefaultHttpClient();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                        
            // Null arguments become empty strings, so every parameter is always present in the
            // query.
            if (message != null) {
            	parameters.add(new BasicNameValuePair("message", message));
            }
            else {
            	parameters.add(new BasicNameValuePair("message", ""));
            }
            if (link != null) {
            	parameters.add(new BasicNameValuePair("link", link));
            }
            else {
            	parameters.add(new BasicNameValuePair("link", ""));
            }
            if (device != null) {
            	parameters.add(new BasicNameValuePair("device", device));
            }
            else {
            	parameters.add(new BasicNameValuePair("device", ""));
            }
            parameters.add(new BasicNameValuePair("club", "arsenal"));
            parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            
            // The parameters are URL-encoded as UTF-8 and sent as a GET query, with the session
            // cookie that Util.getCookie returns.
            String paramString = URLEncodedUtils.format(parameters, "UTF-8");
            String http = "https://forums.example/secure/addCommunity?" + paramString;
            
            HttpGet request = new HttpGet(http);
            request.setHeader("Cookie", Util.getCookie(context));
            HttpResponse httpResponse = client.execute(request);
            
    		InputStream iS = httpResponse.getEntity().getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(iS));
			// Only the first line of the response body is checked. An empty body makes it null,
			// and the resulting exception falls to the catch, which returns the generic save
			// error.
			String line = in.readLine();

    		// Checks run in order and the first match wins; for example, a line reading "failed:
    		// banish" yields the banish message, not the save error.
    		if (line.contains("banish")) {
    			return context.getResources().getString(R.string.error_banish);
    		}
    		if (line.contains("user unknown") || line.contains("not logged in")) {
    			Intent intent = new Intent(context, AccountsActivity.class);
    			context.startActivity(intent);
    			// Returns a fixed marker rather than a localized text, after opening the accounts
    			// screen so the user can sign in.
    			return "unknown";
    		}
    		if (line.contains("failed")) {
    			return context.getResources().getString(R.string.error_save);
    		}
        			
    		// An empty string means the server accepted the post; any other return value is a
    		// message to show the user.
    		return "";
    	}
    	catch (Exception exception) {
			exception.printStackTrace();
		}
		finally {
			if (client != null) {
				// Runs before any of the returns inside the try take effect, so the connection
				// manager is shut down on every path.
				client.getConnectionManager().shutdown();
			}
		}
		
		// Reached only after an exception, including a failed request or a missing response
		// entity.
		return context.getResources().getString(R.string.error_save);
 	}

	/**
	 * Add a signal to the club's discussion table in the server.
	 */
	public static String addAbuse(Context context, String messageId, String device) {
        
		DefaultHttpClient client = null;
		try {
            client = new DefaultHttpClient();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                        
            // Follows the same request-and-response protocol as addCommunity, but sends the
            // message id instead of the post text and link.
            if (messageId != null) {
            	parameters.add(new BasicNameValuePair("messageId", messageId));
            }
            else {
            	parameters.add(new BasicNameValuePair("messageId", ""));
            }
            if (device != null) {
            	parameters.add(new BasicNameValuePair("device", device));
            }
            else {
            	parameters.add(new BasicNameValuePair("device", ""));
            }
            parameters.add(new BasicNameValuePair("club", "arsenal"));
            parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            
            String paramString = URLEncodedUtils.format(parameters, "UTF-8");
            String http = "https://forums.example/secure/addAbuse?" + paramString;
            
            HttpGet request = new HttpGet(http);
            request.setHeader("Cookie", Util.getCookie(context));
            HttpResponse httpResponse = client.execute(request);
            
    		InputStream iS = httpResponse.getEntity().getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(iS));
			String line = in.readLine();

    		// Same order of checks as addCommunity: banish first, then unknown or logged-out user,
    		// then failure; any other first line counts as success.
    		if (line.contains("banish")) {
    			return context.getResources().getString(R.string.error_banish);
    		}
    		if (line.contains("user unknown") || line.contains("not logged in")) {
    			Intent intent = new Intent(context, AccountsActivity.class);
    			context.startActivity(intent);
    			return "unknown";
    		}
    		if (line.contains("failed")) {
    			return context.getResources().getString(R.string.error_save);
    		}
        			
    		return "";
    	}
    	catch (Exception exception) {
			exception.printStackTrace();
		}
		finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		
		// Reached only when the request or the response reading threw; the exception is printed
		// and the generic save error is returned.
		return context.getResources().getString(R.string.error_save);
 	}
	
}
