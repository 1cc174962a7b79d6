// Stand-in for Crashlytics (not served): a non-fatal report is written to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal report", throwable);
    }
}
