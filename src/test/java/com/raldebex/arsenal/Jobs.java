package com.raldebex.arsenal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.raldebex.arsenal.activity.AccountsActivity;
import com.raldebex.arsenal.service.UpdateCommunity;
import com.raldebex.arsenal.service.UpdatePollComments;
import com.raldebex.arsenal.service.UpdatePolls;
import com.raldebex.arsenal.service.UpdateRss;
import com.raldebex.arsenal.utils.Util;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app, the services' caches emptied, sign-in through AccountsActivity and
 * bounded waits. Each test signs in with its own account; the server stand-in keeps its data for
 * the whole run.
 */
public class Jobs {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The services keep their lists in static fields, which outlive a test. */
    public static void reset() {
        UpdateRss.init();
        UpdatePolls.listPoll = null;
        UpdatePolls.lastUpdate = null;
        UpdatePollComments.mapPollComments.clear();
        UpdatePollComments.lastUpdate = null;
        UpdateCommunity.listCommunity = null;
        UpdateCommunity.lastUpdate = null;
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Waits until the table (or poll's comments) holds count rows: the services save on a thread. */
    public static void awaitRows(Uri uri, int count) throws InterruptedException {
        await(count + " rows in " + uri, () -> {
            try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
                return cursor.getCount() == count;
            }
        });
    }

    /** Adds the account to the device if needed, taps it in AccountsActivity and waits for the session cookie. */
    public static AccountsActivity signIn(String account) throws InterruptedException {
        AccountManager accountManager = AccountManager.get(app());
        Account device = new Account(account, "com.google");
        if (!Arrays.asList(accountManager.getAccounts()).contains(device)) {
            shadowOf(accountManager).addAccount(device);
        }
        String before = Util.getCookie(app());
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = activity.getListView();
        for (int position = 0; position < list.getCount(); position++) {
            if (account.equals(list.getItemAtPosition(position))) {
                shadowOf(list).performItemClick(position);
            }
        }
        await("the session of " + account, () -> !Util.getCookie(app()).equals(before));
        return activity;
    }
}
