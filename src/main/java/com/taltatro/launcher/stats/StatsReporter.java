package com.taltatro.launcher.stats;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs the event id.
 */
public class StatsReporter {
    private static final String TAG = "StatsReporter";

    public static void reportEvent(Context context, int eventId) {
        Log.i(TAG, "event " + eventId);
    }
}
