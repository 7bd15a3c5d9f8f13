/*
 * Checks that tapping an account in AccountsActivity saves a cookie starting with "session=" and
 * finishes the activity.
 */
package com.raldebex.arsenal.activity;

import static com.raldebex.arsenal.Jobs.app;
import static org.junit.Assert.assertTrue;

import com.raldebex.arsenal.Jobs;
import com.raldebex.arsenal.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    @Test
    public void signInKeepsTheSessionCookieAndCloses() throws Exception {
        // signIn returns only after the stored cookie has changed, so the assertions read the
        // newly saved value.
        AccountsActivity activity = Jobs.signIn("a1@example.com");

        assertTrue(Util.getCookie(app()).startsWith("session="));
        assertTrue(activity.isFinishing());
    }
}
