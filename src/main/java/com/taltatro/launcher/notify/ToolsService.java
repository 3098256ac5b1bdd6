/*
 * Long-running service that owns a ToolsNotifier: it builds and registers it on create, passes
 * each start command's operation code to it, forwards every battery broadcast as a percentage and
 * status, and tears it down on destroy.
 */
package com.taltatro.launcher.notify;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

public class ToolsService extends Service {
    /**
     * Created in onCreate, which the system runs before any onStartCommand or broadcast here, so
     * the callbacks below can use it.
     */
    private ToolsNotifier notifier;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer percentage from level and scale, e.g. level 7 of scale 10 gives 70.
            notifier.updateBattery(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
                    intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = new ToolsNotifier(this);
        notifier.register();
        // The battery action is sticky, so registering delivers the last value at once and the
        // notifier gets a reading without waiting for a change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, or one without the extra is handled as a
        // refresh.
        notifier.onToolClick(intent == null ? ToolsNotifier.OPERATION_REFRESH
                : intent.getIntExtra(ToolsNotifier.EXTRA_TOOLS_NOTIFY_OPERATION, ToolsNotifier.OPERATION_REFRESH));
        // Asks the system to recreate the service after it is killed, then calling this with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Battery updates stop before the notifier is unregistered and released, so the receiver
        // never calls a released notifier.
        unregisterReceiver(batteryReceiver);
        notifier.unregister();
        notifier.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
