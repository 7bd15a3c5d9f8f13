/*
 * Signs in, adds a poll and a message, then runs the launcher on emptied service caches and checks
 * its rows.
 */
package com.raldebex.arsenal.activity;

import static com.raldebex.arsenal.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldebex.arsenal.Jobs;
import com.raldebex.arsenal.Start;
import com.raldebex.arsenal.service.UpdateCommunity;
import com.raldebex.arsenal.service.UpdatePolls;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsNewsPollsAndMessages() throws Exception {
        // Clearing the static lists makes the launcher load its data again, instead of reusing
        // lists left over from other tests.
        Jobs.reset();
        Jobs.signIn("s1@example.com");
        UpdatePolls.addPoll(app(), "S1 poll", "phone");
        UpdateCommunity.addCommunity(app(), "S1 message", null, "phone");

        List<String> rows = Start.rows();
        // The article titles are added before the polls and messages, so row 0 is the first
        // article.
        assertEquals("Training report 1", rows.get(0));
        assertTrue(rows.contains("S1 poll"));
        assertTrue(rows.contains("S1 message"));
    }
}
