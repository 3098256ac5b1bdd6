package com.taltatro.launcher.processclear;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.taltatro.launcher.mode.ModeManager;

import common.util.android.system.SystemServices;

/**
 * Kills other apps' background processes on the mode worker thread, then tells the listener on the
 * main thread the rise of the available memory, as another process's memory can't always be read.
 */
public class ProcessCleaner {
    private final ActivityManager activityManager;
    private final CleanListener listener;
    private final Handler workerHandler = new Handler(ModeManager.getWorkerThread().getLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ProcessCleaner(Context context, CleanListener listener) {
        activityManager = (ActivityManager) SystemServices.getService(context, Context.ACTIVITY_SERVICE);
        this.listener = listener;
    }

    /**
     * Processes that only run a service are counted, and killed only with includeServices.
     */
    public void startClean(final boolean includeServices) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                long before = getAvailMem();
                int serviceCount = 0;
                for (RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                    if (info.uid == Process.myUid() || info.importance < RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                        continue;
                    }
                    if (info.importance == RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                        serviceCount++;
                        if (!includeServices) {
                            continue;
                        }
                    }
                    for (String pkg : info.pkgList) {
                        activityManager.killBackgroundProcesses(pkg);
                    }
                }
                final long freedKiB = Math.max(0, getAvailMem() - before) >> 10;
                final int unusedServiceCount = serviceCount;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCleanFinished(freedKiB, unusedServiceCount);
                    }
                });
            }
        });
    }

    private long getAvailMem() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Drops a clean still queued and a result not yet handed on.
     */
    public void release() {
        workerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
    }

    public interface CleanListener {
        void onCleanFinished(long freedKiB, int unusedServiceCount);
    }
}
