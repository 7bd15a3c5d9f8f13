/*
 * Downloads one page of the club's articles as XML and turns each article element into an RssItem.
 * The request carries the club, the device language from Util.getLanguage and the page number. The
 * body is parsed fully into a DOM before the connection closes, and text then reads each field, so
 * a missing child element leaves that field null.
 */
package com.raldebex.arsenal.parsers;

import android.content.Context;
import android.util.Log;

import com.raldebex.arsenal.models.RssItem;
import com.raldebex.arsenal.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NewsParser {

    /**
     * Fetches one page (from 1) of the club's articles, in the server's order. A reply other than
     * 200 throws IOException.
     */
    public static List<RssItem> getArticles(Context context, int page)
            throws IOException, ParserConfigurationException, SAXException {
        Log.i("Gunners News", "Get the articles, page " + page);
        URL url = new URL("https://api.example/secure/getArticles" + "?api_version=2"
                + "&club=arsenal"
                + "&language=" + Util.getLanguage(context)
                + "&page=" + page);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        Document document;
        try {
            // getResponseCode sends the request and waits for the status line.
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Gunners News", "Failed to get the articles");
                throw new IOException("getArticles answered " + urlConnection.getResponseCode());
            }
            // parse reads the whole stream, so the DOM is complete before the finally block
            // disconnects.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(urlConnection.getInputStream());
        } finally {
            // Disconnects after a success, a non-200 reply and a parse failure alike.
            urlConnection.disconnect();
        }
        // getElementsByTagName searches every descendant, so nested article elements count as
        // well.
        NodeList nodes = document.getDocumentElement().getElementsByTagName("article");

        List<RssItem> articles = new ArrayList<RssItem>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element article = (Element) nodes.item(i);
            String pubDate = text(article, "pubDate");
            articles.add(new RssItem(text(article, "title"),
                    text(article, "description"),
                    pubDate == null || pubDate.equals("") ? null : new Date(pubDate),
                    text(article, "link"),
                    text(article, "site"),
                    text(article, "image")));
        }
        return articles;
    }

    /**
     * The text of the article's first element of that name, null when there is none.
     */
    private static String text(Element article, String tag) {
        NodeList elements = article.getElementsByTagName(tag);
        // getTextContent joins the text of all descendants, and the first match can sit at any
        // depth inside the article.
        return elements.getLength() > 0 ? elements.item(0).getTextContent() : null;
    }
}
