package com.raldebex.arsenal;

import android.view.ViewGroup;
import android.widget.ListView;

import com.raldebex.arsenal.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its Android host, and prints what the launcher lists:
 * stubs/with-server mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches MainActivity and returns its rows once the list is filled. */
    public static List<String> rows() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView listView = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Jobs.await("the launcher's list", () -> listView.getAdapter() != null);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.add((String) listView.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void start() throws InterruptedException {
        for (String row : rows()) {
            System.out.println(row);
        }
    }
}
