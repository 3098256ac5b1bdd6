/*
 * Helpers for the home screen and status bar: collapsing system dialogs by broadcast, finding the
 * default home package, and starting home.
 */
package com.taltatro.launcher.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class SystemUtil {
    public static void collapseStatusBar(Context context) {
        // ACTION_CLOSE_SYSTEM_DIALOGS also closes the notification shade.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * The package of the default home app, or null when none is chosen and the system's chooser
     * would answer.
     */
    public static String getDefaultLauncher(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(getHomeIntent(),
                PackageManager.MATCH_DEFAULT_ONLY);
        // With no default chosen, the home intent resolves to the chooser in the "android"
        // package, reported here as null.
        if (info == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }

    public static void goHome(Context context) {
        // NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(getHomeIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Intent getHomeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }
}
