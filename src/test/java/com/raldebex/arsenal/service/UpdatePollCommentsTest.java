/*
 * Tests UpdatePollComments, which keeps each poll's comments in the static mapPollComments under
 * the poll id. It covers saving and reloading through pollcomment/<pollId> uris, newest-first
 * order with null dates last, posting and refreshing, paging, reporting, and refreshing an unknown
 * poll. newPoll signs in, posts a poll, and takes its id from the poll list that
 * UpdatePollsTest.refreshed finds by title.
 */
package com.raldebex.arsenal.service;

import static com.raldebex.arsenal.Jobs.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.raldebex.arsenal.Jobs;
import com.raldebex.arsenal.R;
import com.raldebex.arsenal.database.DataProvider;
import com.raldebex.arsenal.models.Comment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePollCommentsTest {

    @Before
    public void setUp() {
        Jobs.reset();
    }

    /** Signs in, creates the poll and returns its id. */
    private static String newPoll(String account, String title) throws Exception {
        Jobs.signIn(account);
        UpdatePolls.addPoll(app(), title, "phone");
        // addPoll returns only an error text, so the id has to be found through the refreshed poll
        // list.
        return UpdatePollsTest.refreshed(title).getId();
    }

    @Test
    public void loadCommentsReadsOnlyThatPollsCommentsNewestFirst() throws Exception {
        // Poll a's comments are given oldest first, and poll b gets one comment of its own to show
        // that the filter works.
        UpdatePollComments.mapPollComments.put("a", new ArrayList<Comment>(Arrays.asList(
                new Comment("1", "a", "ann", "older", new Date(1000000L), null),
                new Comment("2", "a", "bob", "newer", new Date(2000000L), "https://x.example"))));
        UpdatePollComments.mapPollComments.put("b", new ArrayList<Comment>(Arrays.asList(
                new Comment("3", "b", "cid", "other poll", new Date(3000000L), null))));
        // Each call saves the list of one poll only.
        UpdatePollComments.saveDatabase(app(), "a");
        UpdatePollComments.saveDatabase(app(), "b");
        // The "/a" segment makes DataProvider add idPoll = ? with the value "a", so the count
        // covers only poll a's rows.
        Jobs.awaitRows(Uri.parse(DataProvider.URI_POLLCOMMENT + "/a"), 2);
        Jobs.awaitRows(Uri.parse(DataProvider.URI_POLLCOMMENT + "/b"), 1);

        // With the map cleared, getList has to read the comments back from the table.
        UpdatePollComments.mapPollComments.clear();
        List<Comment> comments = UpdatePollComments.getList(app(), "a");
        // Two, not three, because the idPoll filter leaves out poll b's comment.
        assertEquals(2, comments.size());
        assertEquals("newer", comments.get(0).getMessage());
        assertEquals("https://x.example", comments.get(0).getLink());
        assertEquals("older", comments.get(1).getMessage());
    }

    @Test
    public void missingDatesSortLast() {
        // newestFirst(null, date) gives 1 - 0 = 1, which puts each undated comment after the dated
        // one; the two nulls compare as 0.
        List<Comment> comments = new ArrayList<Comment>(Arrays.asList(
                new Comment("1", "a", "ann", "undated", null, null),
                new Comment("2", "a", "bob", "dated", new Date(1000L), null),
                new Comment("3", "a", "cid", "undated too", null, null)));
        Collections.sort(comments);
        assertEquals("dated", comments.get(0).getMessage());
    }

    @Test
    public void commentShowsAfterRefreshAndCountsOnThePoll() throws Exception {
        String pollId = newPoll("c4@example.com", "C4 man of the match?");

        assertEquals("", UpdatePollComments.addPollComment(app(), pollId, "C4 Saka, easily", null, "phone"));
        // An empty comment is refused with the error_save text, and nothing is added.
        assertEquals(app().getString(R.string.error_save),
                UpdatePollComments.addPollComment(app(), pollId, "", null, "phone"));
        UpdatePollComments.synchronization(app(), pollId);

        List<Comment> comments = UpdatePollComments.getList(app(), pollId);
        assertEquals(1, comments.size());
        assertEquals("C4 Saka, easily", comments.get(0).getMessage());
        assertEquals("c4@example.com", comments.get(0).getUser());
        // The poll's nbComments, read from a fresh poll list, counts the new comment.
        assertEquals(Integer.valueOf(1), UpdatePollsTest.refreshed("C4 man of the match?").getNbComments());
        // The refreshed comments are saved on a thread, so the test waits for the single row under
        // this poll's uri.
        Jobs.awaitRows(Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId), 1);
    }

    @Test
    public void moreCommentsAppendsThePageAfterMin() throws Exception {
        String pollId = newPoll("c3@example.com", "C3 long thread");
        // Running i from 0 to 20 inclusive posts 21 comments, so a refresh that returns 20 leaves
        // one behind.
        for (int i = 0; i <= 20; i++) {
            assertEquals("", UpdatePollComments.addPollComment(app(), pollId, "C3 comment " + i, null, "phone"));
        }
        UpdatePollComments.synchronization(app(), pollId);
        assertEquals(20, UpdatePollComments.getList(app(), pollId).size());

        // Called with 20, the number of comments already in the list, it appends the one remaining
        // comment, the oldest, at index 20.
        UpdatePollComments.morePollComments(app(), pollId, 20);
        List<Comment> comments = UpdatePollComments.getList(app(), pollId);
        assertEquals(21, comments.size());
        assertEquals("C3 comment 0", comments.get(20).getMessage());
    }

    @Test
    public void reportComment() throws Exception {
        String pollId = newPoll("c5-author@example.com", "C5 poll");
        UpdatePollComments.addPollComment(app(), pollId, "C5 rude comment", null, "phone");
        UpdatePollComments.synchronization(app(), pollId);
        String commentId = UpdatePollComments.getList(app(), pollId).get(0).getId();

        // A different account files the report; "" means it was accepted.
        Jobs.signIn("c5-reporter@example.com");
        assertEquals("", UpdatePollComments.addAbuse(app(), commentId));
    }

    @Test
    public void refreshingAnUnknownPollFails() {
        try {
            UpdatePollComments.synchronization(app(), "no-such-poll");
            // fail throws AssertionError, which is an Error rather than an Exception, so the catch
            // below does not swallow it.
            fail();
        }
        catch (Exception e) {
            // The exception's message is the app's error_synchronize_poll_comments string.
            assertEquals(app().getString(R.string.error_synchronize_poll_comments), e.getMessage());
        }
    }
}
