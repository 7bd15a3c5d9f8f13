/*
 * Builds the launcher's only list on a worker thread. For news, polls and the community wall, in
 * that order, it runs each service's synchronization when needSynchronization asks for it, then
 * adds the article titles, poll titles or messages from that service's getList. The rows go to a
 * plain ArrayAdapter on the UI thread. An exception stops the remaining steps and shows its
 * message in a toast, but the rows gathered before it are still listed.
 */
package com.raldebex.arsenal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.arsenal.models.Community;
import com.raldebex.arsenal.models.Poll;
import com.raldebex.arsenal.models.RssItem;
import com.raldebex.arsenal.service.UpdateCommunity;
import com.raldebex.arsenal.service.UpdatePolls;
import com.raldebex.arsenal.service.UpdateRss;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: brings news, polls and the community wall up to date off the UI thread and lists
 * the article titles, the poll titles and the messages.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ListView is the whole content view; Start.rows finds it as the only child of
        // android.R.id.content.
        final ListView listView = new ListView(this);
        setContentView(listView);

        // Synchronization does network and database work, so it must stay off the main thread.
        new Thread(new Runnable() {
            public void run() {
                // Only the worker thread fills this list, and the UI thread reads it only from the
                // Runnable posted after the last add.
                final List<String> rows = new ArrayList<String>();
                try {
                    if (UpdateRss.needSynchronization(MainActivity.this)) {
                        UpdateRss.synchronization(MainActivity.this);
                    }
                    for (RssItem rssItem : UpdateRss.getList(MainActivity.this)) {
                        rows.add(rssItem.getTitle());
                    }
                    if (UpdatePolls.needSynchronization(MainActivity.this)) {
                        UpdatePolls.synchronization(MainActivity.this);
                    }
                    for (Poll poll : UpdatePolls.getList(MainActivity.this)) {
                        rows.add(poll.getTitle());
                    }
                    if (UpdateCommunity.needSynchronization(MainActivity.this)) {
                        UpdateCommunity.synchronization(MainActivity.this);
                    }
                    for (Community community : UpdateCommunity.getList(MainActivity.this)) {
                        rows.add(community.getMessage());
                    }
                }
                catch (final Exception e) {
                    // The catch block ends the loading, so any section after the failing step is
                    // missing from the list.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Runs after both success and failure, so the adapter is always set, even to an
                // empty list; Start.rows waits for that adapter to appear.
                runOnUiThread(new Runnable() {
                    public void run() {
                        listView.setAdapter(new ArrayAdapter<String>(MainActivity.this,
                                android.R.layout.simple_list_item_1, rows));
                    }
                });
            }
        }).start();
    }
}
