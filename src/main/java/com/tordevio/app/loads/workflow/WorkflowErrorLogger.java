/*
 * Reports a workflow exception by writing it to the Android warning log and recording it with
 * Crashlytics.
 */
package com.tordevio.app.loads.workflow;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class WorkflowErrorLogger implements WorkflowAnalyzer.ErrorLogger {
    private final static String LOG_TAG = WorkflowErrorLogger.class.getName();

    @Override
    public void log(Exception exception) {
        Log.w(LOG_TAG, "Error from WorkflowErrorLogger: ", exception);
        Crashlytics.logException(exception);
    }
}
