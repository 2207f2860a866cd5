// Stand-in for the maker's analytics library, which can't be had here: it logs each event.
package com.caltavik.utils.analytics;

import android.util.Log;

public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void logShow(String event) {
        Log.i(TAG, "show " + event);
    }

    public static void logAction(String event) {
        Log.i(TAG, "action " + event);
    }

    public static void logSuccess(String event) {
        Log.i(TAG, "success " + event);
    }
}
