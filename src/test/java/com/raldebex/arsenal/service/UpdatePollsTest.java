/*
 * Robolectric tests that drive UpdatePolls through its static methods and check what a user would
 * see afterwards. Posting calls (addPoll, addVote, addAbuse) run under an account set by
 * Jobs.signIn. They return "" on success, the error_save string when the post is refused, and
 * "unknown" when there is no session. Results are read back through refreshed(), which syncs
 * first, or through the shared static listPoll, which the tests also set directly. Tests that
 * write the database wait with Jobs.awaitRows before they end.
 */
package com.raldebex.arsenal.service;

import static com.raldebex.arsenal.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.raldebex.arsenal.Jobs;
import com.raldebex.arsenal.R;
import com.raldebex.arsenal.activity.AccountsActivity;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.Poll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePollsTest {

    /**
     * Runs before every test, because the tests share the static poll list and sign-in state.
     */
    @Before
    public void setUp() {
        Jobs.reset();
    }

    /** Refreshes the polls and returns the one with that title, or null. */
    static Poll refreshed(String title) throws Exception {
        // Syncs first so the search below sees the latest list. It returns the first title match,
        // or null when the poll is not among the loaded polls, which
        // morePollsAppendsThePageAfterMin relies on.
        UpdatePolls.synchronization(app());
        for (Poll poll : UpdatePolls.getList(app())) {
            if (poll.getTitle().equals(title)) {
                return poll;
            }
        }
        return null;
    }

    @Test
    public void loadPollsReadsTheSavedPollsBackNewestFirst() throws Exception {
        // The older poll comes first here and has null lastComment and counts, so the read-back
        // checks both the newest-first ordering and that nulls survive. Its dates are 1000000 ms,
        // against 2000000 ms for the newer poll.
        UpdatePolls.listPoll = new ArrayList<Poll>(Arrays.asList(
                new Poll("1", "ann", "older", new Date(1000000L), null, null, 2, 3, 4),
                new Poll("2", "bob", "newer", new Date(2000000L), new Date(3000000L), 5, 6, 7, 8)));
        UpdatePolls.saveDatabase(app());
        Jobs.awaitRows(DataProvider.URI_POLL, 2);

        // Clears the in-memory list, so the assertions check what is read back rather than the
        // objects set above.
        UpdatePolls.listPoll = null;
        List<Poll> polls = UpdatePolls.getList(app());
        assertEquals("newer", polls.get(0).getTitle());
        // In the constructor the first count is the like count (5) and the last is the comment
        // count (8).
        assertEquals(Integer.valueOf(5), polls.get(0).getILikeNum());
        assertEquals(Integer.valueOf(8), polls.get(0).getNbComments());
        assertEquals("older", polls.get(1).getTitle());
        // A count saved as null comes back null, not 0.
        assertNull(polls.get(1).getILikeNum());
    }

    @Test
    public void createdPollShowsAfterRefresh() throws Exception {
        Jobs.signIn("p4@example.com");
        // Each test's titles carry their own tag (P3, P4...) so exact-title lookups only match
        // that test's polls.
        assertEquals("", UpdatePolls.addPoll(app(), "P4 who starts in goal?", "phone"));

        // A successful post marks the list as stale until the next sync clears it.
        assertTrue(UpdatePolls.needSynchronization(app()));
        Poll poll = refreshed("P4 who starts in goal?");
        assertEquals("p4@example.com", poll.getUser());
        assertEquals("P4 who starts in goal?", UpdatePolls.listPoll.get(0).getTitle());
        assertFalse(UpdatePolls.needSynchronization(app()));
        // The rows expected equal the size of the refreshed list, so the refresh also stores what
        // it fetched.
        Jobs.awaitRows(DataProvider.URI_POLL, UpdatePolls.listPoll.size());
    }

    @Test
    public void morePollsAppendsThePageAfterMin() throws Exception {
        Jobs.signIn("p3@example.com");
        // i runs 0 to 20 inclusive, giving 21 polls, one more than the 20 a refresh loads.
        for (int i = 0; i <= 20; i++) {
            assertEquals("", UpdatePolls.addPoll(app(), "P3 poll " + i, "phone"));
        }
        // "P3 poll 0" is the oldest of the 21, so it falls outside the first 20 loaded.
        assertNull(refreshed("P3 poll 0"));
        assertEquals(20, UpdatePolls.listPoll.size());

        // Passing 20 skips the 20 already loaded, and the one remaining poll lands at index 20.
        UpdatePolls.morePolls(app(), 20);
        assertEquals("P3 poll 0", UpdatePolls.listPoll.get(20).getTitle());
    }

    @Test
    public void voteCountsOnlyTheKnownScores() throws Exception {
        Jobs.signIn("p5@example.com");
        UpdatePolls.addPoll(app(), "P5 best signing?", "phone");
        String pollId = refreshed("P5 best signing?").getId();

        // Scores 1 and -1 are accepted, but 2 is refused. The refresh shows one like, one dislike
        // and 0 "don't care", so the refused vote is counted nowhere.
        assertEquals("", UpdatePolls.addVote(app(), pollId, 1));
        assertEquals("", UpdatePolls.addVote(app(), pollId, -1));
        assertEquals(app().getString(R.string.error_save), UpdatePolls.addVote(app(), pollId, 2));
        Poll poll = refreshed("P5 best signing?");
        assertEquals(Integer.valueOf(1), poll.getILikeNum());
        assertEquals(Integer.valueOf(1), poll.getIDislikeNum());
        assertEquals(Integer.valueOf(0), poll.getIDontcareNum());
    }

    @Test
    public void reportPoll() throws Exception {
        Jobs.signIn("p6-author@example.com");
        UpdatePolls.addPoll(app(), "P6 rude poll", "phone");
        String pollId = refreshed("P6 rude poll").getId();

        // Switches to a second account, so the report comes from someone other than the author.
        Jobs.signIn("p6-reporter@example.com");
        assertEquals("", UpdatePolls.addAbuse(app(), pollId));
        assertEquals(app().getString(R.string.error_save), UpdatePolls.addAbuse(app(), "no such poll"));
    }

    @Test
    public void postingWithoutSessionOpensSignIn() {
        // No account is signed in here, so addPoll must redirect. A real Activity is used as the
        // context so the started intent can be read through its shadow.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("unknown", UpdatePolls.addPoll(screen, "P0 not signed in", "phone"));
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
