/*
 * Stand-in for the Flurry analytics service (stubs/, see README): the real agent reports to a
 * hosted service that is not reachable here, so sessions and events are written to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    public static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "start session " + apiKey + " for " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end session for " + context.getClass().getName());
    }

    public static void setContinueSessionMillis(long millis) {
        Log.i(TAG, "continue session millis " + millis);
    }

    public static void onEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void onEvent(String event, Map<String, String> parameters) {
        Log.i(TAG, "event " + event + " " + parameters);
    }
}
