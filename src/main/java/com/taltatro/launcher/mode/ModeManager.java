/*
 * Holds process-wide mode state: a lazily created singleton carrying a count of switcher openings
 * and the latest cleaning result, plus one shared background HandlerThread created and started on
 * first request.
 */
package com.taltatro.launcher.mode;

import android.os.HandlerThread;

public class ModeManager {
    private static ModeManager instance;
    private static HandlerThread workerThread;

    private final CleanResultHandler cleanResultHandler = new CleanResultHandler();
    public int switcherOpenCount;

    public static synchronized ModeManager getInstance() {
        if (instance == null) {
            instance = new ModeManager();
        }
        return instance;
    }

    /**
     * Started before it is returned, so callers can take getLooper at once; it is never quit here,
     * so all callers share one looper for the life of the process.
     */
    public static synchronized HandlerThread getWorkerThread() {
        if (workerThread == null) {
            workerThread = new HandlerThread("mode_worker");
            workerThread.start();
        }
        return workerThread;
    }

    public void onSwitcherOpen() {
        switcherOpenCount++;
    }

    public CleanResultHandler getCleanResultHandler() {
        return cleanResultHandler;
    }

    public static class CleanResultHandler {
        public long freedMb;

        /**
         * Overwrites rather than adds, keeping only the latest clean's result.
         */
        public void onMemoryFreed(long mb) {
            freedMb = mb;
        }
    }
}
