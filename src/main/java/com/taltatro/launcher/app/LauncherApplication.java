/*
 * Keeps the running Application reachable from code that has no Context, and starts ToolsService
 * as soon as the process is created.
 */
package com.taltatro.launcher.app;

import android.app.Application;
import android.content.Intent;

import com.taltatro.launcher.notify.ToolsService;

public class LauncherApplication extends Application {
    public static long lastCleanTime;
    private static LauncherApplication instance;

    public static LauncherApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service start is requested, so code running after this never sees a null
        // instance.
        instance = this;
        startService(new Intent(this, ToolsService.class));
    }
}
