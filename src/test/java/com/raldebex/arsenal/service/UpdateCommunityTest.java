/*
 * Tests UpdateCommunity: saving the static listCommunity to the community table and reading it
 * back, posting and refreshing, paging with moreCommunity, and abuse reports. Every test except
 * the first signs in with its own account and gives its messages a matching prefix, so data kept
 * from other tests cannot meet its assertions.
 */
package com.raldebex.arsenal.service;

import static com.raldebex.arsenal.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.raldebex.arsenal.Jobs;
import com.raldebex.arsenal.R;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.Community;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCommunityTest {

    @Before
    public void setUp() {
        // The service keeps its list and last update time in static fields that outlive a test, so
        // they are emptied here.
        Jobs.reset();
    }

    @Test
    public void loadCommunityReadsTheSavedMessagesBackNewestFirst() throws Exception {
        // The messages are given oldest first, so reading them back in newest-first order shows
        // that they were sorted, not just kept in insertion order.
        UpdateCommunity.listCommunity = new ArrayList<Community>(Arrays.asList(
                new Community("1", "ann", "older", null, new Date(1000000L)),
                new Community("2", "bob", "newer", "https://x.example", new Date(2000000L))));
        // The save happens on a separate thread, so awaitRows waits until both rows are in the
        // table.
        UpdateCommunity.saveDatabase(app());
        Jobs.awaitRows(DataProvider.URI_COMMUNITY, 2);

        // With the static list cleared, getList has only the saved rows to read.
        UpdateCommunity.listCommunity = null;
        List<Community> wall = UpdateCommunity.getList(app());
        assertEquals("newer", wall.get(0).getMessage());
        assertEquals("https://x.example", wall.get(0).getLink());
        assertEquals("older", wall.get(1).getMessage());
        // A null link comes back as null, not as an empty string.
        assertNull(wall.get(1).getLink());
    }

    @Test
    public void postShowsAfterRefresh() throws Exception {
        Jobs.signIn("m4@example.com");
        // "" means the post was accepted; an empty message is refused with the error_save text.
        assertEquals("", UpdateCommunity.addCommunity(app(), "M4 what a goal", "https://m4.example", "phone"));
        assertEquals(app().getString(R.string.error_save), UpdateCommunity.addCommunity(app(), "", null, "phone"));

        UpdateCommunity.synchronization(app());
        // After synchronization, index 0 holds the newest message, which is the one just posted.
        Community first = UpdateCommunity.listCommunity.get(0);
        assertEquals("M4 what a goal", first.getMessage());
        assertEquals("https://m4.example", first.getLink());
        assertEquals("m4@example.com", first.getUser());
        // Right after a refresh, no further synchronization is asked for.
        assertFalse(UpdateCommunity.needSynchronization(app()));
        // The refreshed list is also written to the table on a thread, so the test waits until the
        // row count equals the list size.
        Jobs.awaitRows(DataProvider.URI_COMMUNITY, UpdateCommunity.listCommunity.size());
    }

    @Test
    public void moreCommunityAppendsThePageAfterMin() throws Exception {
        Jobs.signIn("m3@example.com");
        // Running i from 0 to 20 inclusive posts 21 messages, one more than the 20 that the
        // refresh returns.
        for (int i = 0; i <= 20; i++) {
            assertEquals("", UpdateCommunity.addCommunity(app(), "M3 message " + i, null, "phone"));
        }
        UpdateCommunity.synchronization(app());
        assertEquals(20, UpdateCommunity.listCommunity.size());

        // Message 0 was posted first, so it is the oldest; moreCommunity appends it after the 20
        // newer ones, at index 20.
        UpdateCommunity.moreCommunity(app(), 20);
        assertEquals("M3 message 0", UpdateCommunity.listCommunity.get(20).getMessage());
    }

    @Test
    public void authorReportedThreeTimesIsBanished() throws Exception {
        Jobs.signIn("m5-author@example.com");
        UpdateCommunity.addCommunity(app(), "M5 rude message", null, "phone");
        UpdateCommunity.synchronization(app());
        String messageId = UpdateCommunity.listCommunity.get(0).getId();

        // Signing in as another account replaces the session cookie, so the reports come from the
        // reporter.
        Jobs.signIn("m5-reporter@example.com");
        for (int i = 0; i < 3; i++) {
            assertEquals("", UpdateCommunity.addAbuse(app(), messageId, "phone"));
        }
        // The author signs in again, and after three reports against them a new post is refused
        // with error_banish.
        Jobs.signIn("m5-author@example.com");
        assertEquals(app().getString(R.string.error_banish),
                UpdateCommunity.addCommunity(app(), "M5 again", null, "phone"));
    }
}
