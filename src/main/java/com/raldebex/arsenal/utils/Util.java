package com.raldebex.arsenal.utils;

import android.content.Context;

public class Util {

    /**
     * The SharedPreferences file of the app: the enabled news sites and the session cookie.
     */
    public static final String PREFS = "GunnersNewsPrefsFile";

    /**
     * The device's language code, such as "en".
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * The name=value session cookie saved by AccountsActivity, "" before any sign-in.
     */
    public static String getCookie(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cookie", "");
    }
}
