/*
 * Reads and writes long values in one private SharedPreferences file shared by all callers.
 */
package com.taltatro.launcher.prefs;

import android.content.Context;

public class SpHelper {
    private static final String SP_NAME = "launcher_prefs";

    public static long getLong(Context context, String key, long defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        // apply writes to disk asynchronously, but getLong sees the new value at once.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
