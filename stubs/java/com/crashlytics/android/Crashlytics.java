/*
 * Stand-in for the Crashlytics crash-report kit (stubs/, see README): what it is handed goes to
 * the Android log instead of the hosted crash-report service.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }
}
