package com.tordevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tordevio.sdk.auth.Authentication;

/**
 * The app's settings, in its SharedPreferences.
 */
public class Prefs {
    public static final String IDENTITY = "identity";
    public static final String BASE_URL = "base_url";

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("com.tordevio.app", Context.MODE_PRIVATE);
    }

    /**
     * The identity that sign-in stored as JSON, or null when there is none.
     */
    public static Authentication getIdentity(Context context) {
        return new Gson().fromJson(get(context).getString(IDENTITY, null), Authentication.class);
    }

    public static String getBaseUrl(Context context) {
        return get(context).getString(BASE_URL, "http://localhost:8080");
    }
}
