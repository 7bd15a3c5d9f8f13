/*
 * Signs the user in with one of the device's accounts. onCreate shows the name of each account the
 * AccountManager reports, and a tap sends that name to the login endpoint on a worker thread. A
 * 200 reply that carries a Set-Cookie header has its first name=value pair saved under "cookie" in
 * the Util.PREFS preferences; the activity then finishes. Any other reply, or any exception, ends
 * in a logged error and a toast.
 */
package com.raldebex.arsenal.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.arsenal.R;
import com.raldebex.arsenal.utils.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in: lists the device's accounts; a tap logs in with that account and keeps the session
 * cookie where Util.getCookie reads it.
 */
public class AccountsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The names keep the order that getAccounts returns them in, and the adapter holds these
        // Strings, so onListItemClick can cast getItemAtPosition back to String.
        List<String> names = new ArrayList<String>();
        for (Account account : AccountManager.get(this).getAccounts()) {
            names.add(account.name);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Declared final so that the anonymous Runnable below can capture it.
        final String account = (String) l.getItemAtPosition(position);
        // The HTTP call must run off the main thread, because Android refuses network access
        // there.
        new Thread(new Runnable() {
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    Log.i("Gunners News", "Login");
                    // Encoding stops characters such as '@', '+' or '&' in an account name from
                    // breaking the query string.
                    HttpGet request = new HttpGet("https://api.example/secure/login?account="
                            + URLEncoder.encode(account, "UTF-8"));
                    HttpResponse httpResponse = client.execute(request);
                    final Header cookie = httpResponse.getFirstHeader("Set-Cookie");
                    // A 200 reply without a cookie counts as a failure and falls through to the
                    // toast.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && cookie != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Only the part before the first ';' is kept. For example,
                                // "session=abc; Path=/; HttpOnly" is stored as "session=abc",
                                // which is the form Util.getCookie hands back.
                                getSharedPreferences(Util.PREFS, MODE_PRIVATE).edit()
                                        .putString("cookie", cookie.getValue().split(";")[0]).apply();
                                finish();
                            }
                        });
                        // Returning skips the failure log and toast below, but the finally block
                        // still shuts the client down first.
                        return;
                    }
                }
                catch (Exception e) {
                    // The exception is only printed, and control goes on to the failure path after
                    // the finally block.
                    e.printStackTrace();
                }
                finally {
                    // Runs on every path, including the early return, so no connection is left
                    // open.
                    client.getConnectionManager().shutdown();
                }
                Log.e("Gunners News", "Failed to login");
                // Toast must be shown from the UI thread, and this code is on the worker.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AccountsActivity.this, R.string.error_login, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
}
