/*
 * Robolectric tests of UpdateRss that cover three paths: the articles list saved and loaded back
 * from the database, a refresh filtered by per-site preferences, and fetching a further page. The
 * tests use the static state of UpdateRss (setRssList, init, listRssSource) directly.
 */
package com.raldebex.arsenal.service;

import static com.raldebex.arsenal.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raldebex.arsenal.Jobs;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.RssItem;
import com.raldebex.arsenal.models.Source;
import com.raldebex.arsenal.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRssTest {

    @Before
    public void setUp() {
        Jobs.reset();
    }

    /**
     * Maps items to their titles in order, so a whole ordering can be compared in one assertion.
     */
    private static List<String> titles(List<RssItem> items) {
        List<String> titles = new ArrayList<String>();
        for (RssItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void loadNewsReadsTheSavedArticlesBackNewestFirst() throws Exception {
        // The items are given undated, older, newer, and are expected back as newer, older,
        // undated, so an item with no date sorts last.
        UpdateRss.setRssList(new ArrayList<RssItem>(Arrays.asList(
                new RssItem("undated", "d", null, "l", "Club News", "i"),
                new RssItem("older", "d", new Date(1000000L), "l", "Club News", "i"),
                new RssItem("newer", "d", new Date(2000000L), "l", "Gooner Daily", "i"))));
        UpdateRss.saveDatabase(app());
        Jobs.awaitRows(DataProvider.URI_RSS, 3);

        // After init, a sync is still reported as needed, even though three rows are saved.
        UpdateRss.init();
        assertTrue(UpdateRss.needSynchronization(app()));
        List<RssItem> news = UpdateRss.getList(app());
        assertEquals(Arrays.asList("newer", "older", "undated"), titles(news));
        // The date comes back exact to the millisecond.
        assertEquals(new Date(2000000L), news.get(0).getPubDate());
    }

    @Test
    public void refreshNewsKeepsOnlyEnabledSitesAndListsEverySite() throws Exception {
        // A site name stored as a preference key with the value "0" turns that site off. commit()
        // writes it before the sync reads it.
        app().getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).edit().putString("Gooner Daily", "0").commit();

        UpdateRss.synchronization(app());

        List<RssItem> news = UpdateRss.getList(app());
        // 13 items remain once every "Gooner Daily" item is dropped.
        assertEquals(13, news.size());
        for (RssItem item : news) {
            assertFalse(item.getSite().equals("Gooner Daily"));
        }
        List<String> sites = new ArrayList<String>();
        for (Source source : UpdateRss.listRssSource) {
            sites.add(source.getSite());
        }
        // The source list still names all three sites, including the one switched off, in this
        // order.
        assertEquals(Arrays.asList("Club News", "Gooner Daily", "North London Post"), sites);
        assertFalse(UpdateRss.needSynchronization(app()));
        // Only the 13 kept items are saved as rows.
        Jobs.awaitRows(DataProvider.URI_RSS, 13);
    }

    @Test
    public void moreNewsAppendsTheNextPage() throws Exception {
        UpdateRss.synchronization(app());
        // 2 asks for the second page. With no site switched off, the first sync and this page come
        // to 25 items, oldest last.
        UpdateRss.getMore(app(), 2);

        List<RssItem> news = UpdateRss.getList(app());
        assertEquals(25, news.size());
        assertEquals("Training report 1", news.get(0).getTitle());
        assertEquals("Academy news 25", news.get(24).getTitle());
    }
}
