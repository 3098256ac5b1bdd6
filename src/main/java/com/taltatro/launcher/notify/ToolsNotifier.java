/*
 * Keeps an ongoing, non-clearable status-bar notification that shows battery level, mobile data,
 * Wi-Fi, torch, clean and more controls, and carries out the operation each control sends. Each
 * control fires a service intent in the launcher package whose int extra holds an operation code;
 * those codes are the cases of onToolClick. Battery updates, network listener callbacks, clean
 * results and the toggles in onToolClick all call requestRefresh, which posts message 0 to a
 * handler on the ModeManager worker looper, so postNotification rebuilds the whole RemoteViews on
 * that thread. postNotification and release are synchronized because both touch the shared
 * bitmaps, canvas and paint. register must be called before network changes refresh the view, and
 * release cancels the notification.
 */
package com.taltatro.launcher.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.taltatro.launcher.R;
import com.taltatro.launcher.app.LauncherApplication;
import com.taltatro.launcher.battery.BatteryMainActivity;
import com.taltatro.launcher.device.network.NetworkSwitch;
import com.taltatro.launcher.launcher.ToastUtil;
import com.taltatro.launcher.mode.ModeManager;
import com.taltatro.launcher.prefs.SpHelper;
import com.taltatro.launcher.processclear.ProcessCleaner;
import com.taltatro.launcher.stats.StatsReporter;
import com.taltatro.launcher.tools.switcher.SwitcherActivity;
import com.taltatro.launcher.tools.torch.TorchManager;
import com.taltatro.launcher.util.DimensUtil;
import com.taltatro.launcher.util.SystemUtil;
import com.taltatro.launcher.wizard.WizardHelper;

import common.util.android.system.SystemServices;
import common.util.android.system.TopAppUtil;

public class ToolsNotifier implements NetworkSwitch.NetworkListener, ProcessCleaner.CleanListener {
    /**
     * One id is used both to post and to cancel, so each repost replaces the previous notification
     * in place.
     */
    private static final int NOTIFICATION_ID = 100011;
    private static final String ACTION_TOOLS_NOTIFICATION = "com.taltatro.launcher.ACTION_TOOLS_NOTIFICATION";
    private static final String PACKAGE_LAUNCHER = "com.taltatro.launcher";
    /**
     * The operation codes below also serve as PendingIntent request codes in postNotification,
     * which keeps each control's PendingIntent distinct.
     */
    static final String EXTRA_TOOLS_NOTIFY_OPERATION = "extra_tools_notify_operation";
    private static final int OPERATION_BATTERY = 1;
    private static final int OPERATION_MOBILE_DATA = 2;
    private static final int OPERATION_WIFI = 3;
    private static final int OPERATION_TORCH = 4;
    private static final int OPERATION_CLEAN = 5;
    /**
     * No control in the layout sends this code; onToolClick answers it with a plain refresh.
     */
    static final int OPERATION_REFRESH = 6;
    private static final int OPERATION_MORE = 8;

    private static final String SP_KEY_TOOLS_NOTIFICATION_LAST_TIME_LAUNCH_SELF = "sp_key_tools_notification_last_time_launch_self";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum gap between two jumps to another home app
     * in onCleanFinished.
     */
    private static final long MILLS_ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * 20,000 ms: a clean tapped within 20 seconds of the previous one only shows the nothing-freed
     * toast.
     */
    private static final long DURATION_SKIP_CLEAR = 20000;

    private Context appContext;
    private NotificationManager notificationManager;
    private Notification notification;
    private NetworkSwitch networkSwitch;
    private TorchManager torchManager;
    /**
     * batteryLevel reads 100 until the first updateBattery call; batteryStatus starts at 0, which
     * does not match the charging status.
     */
    private int batteryLevel, batteryStatus;
    private ProcessCleaner cleaner;
    /**
     * Time of the last jump home after a clean, persisted so the once-a-day limit holds across
     * restarts.
     */
    private long lastLaunchTime;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ToolsNotifier(Context context) {
        // Only the application context is kept, so the notifier does not hold on to whatever
        // Context created it.
        appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) SystemServices.getService(context, Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.notify_clean_logo_small;
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Notification.priority exists only from Jelly Bean (API 16) on, hence the version check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notification.priority = Notification.PRIORITY_MAX;
        }
        networkSwitch = NetworkSwitch.getInstance(appContext);
        torchManager = TorchManager.getInstance(appContext);
        batteryLevel = 100;
        // The default of 0 lets the first qualifying clean jump home straight away.
        lastLaunchTime = SpHelper.getLong(appContext, SP_KEY_TOOLS_NOTIFICATION_LAST_TIME_LAUNCH_SELF, 0L);
        chargingIcon = context.getResources().getDrawable(R.drawable.battery_charging_symble);
        iconSize = DimensUtil.dpToPx(context, 15.0F);
        // If the worker looper is null, notifyHandler stays null and requestRefresh does nothing,
        // so the notification is never posted.
        Looper looper = ModeManager.getWorkerThread().getLooper();
        if (looper != null) {
            notifyHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    postNotification();
                }
            };
        }
    }

    /**
     * Network changes arrive through onStatsChanged, onSsidChanged and onStateChanged; clean
     * results come separately through the ProcessCleaner created in onToolClick.
     */
    public void register() {
        networkSwitch.addListener(this);
    }

    public void unregister() {
        networkSwitch.removeListener(this);
    }

    /**
     * Returns null until postNotification has run at least once.
     */
    public Notification getNotification() {
        return notificationShown ? notification : null;
    }

    /**
     * Recycled bitmaps are nulled so that a later updateViews decodes and allocates them again.
     */
    public synchronized void release() {
        // Drops queued refreshes; a refresh already running has to finish first, because both
        // methods lock this object.
        if (notifyHandler != null) {
            notifyHandler.removeMessages(0);
        }
        if (batteryBitmap != null && !batteryBitmap.isRecycled()) {
            batteryBitmap.recycle();
            batteryBitmap = null;
        }
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        try {
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
        }
    }

    /**
     * level is shown as given in the label, and updateViews clamps it to 5–100 for the drawing.
     */
    public void updateBattery(int level, int status) {
        batteryLevel = level;
        batteryStatus = status;
        requestRefresh();
    }

    private void requestRefresh() {
        if (notifyHandler != null) {
            notifyHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Builds a fresh RemoteViews each time, because the views are only sent to the notification
     * manager when notify is called.
     */
    private synchronized void postNotification() {
        // The same when value on every repost keeps the timestamp from changing when the content
        // is refreshed.
        notification.when = Integer.MAX_VALUE;
        RemoteViews rv = new RemoteViews(appContext.getPackageName(), R.layout.notify_tools);
        // Intents that differ only in extras count as equal for PendingIntent matching, so the
        // distinct request code is what keeps each control apart. FLAG_CANCEL_CURRENT also voids
        // the intent from the previous rebuild.
        rv.setOnClickPendingIntent(
                R.id.tools_notify_batt_parent,
                PendingIntent.getService(
                        appContext,
                        OPERATION_BATTERY,
                        new Intent(ACTION_TOOLS_NOTIFICATION).setPackage(PACKAGE_LAUNCHER).putExtra(
                                EXTRA_TOOLS_NOTIFY_OPERATION, OPERATION_BATTERY),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        rv.setOnClickPendingIntent(
                R.id.tools_notify_mobiledata_parent,
                PendingIntent.getService(
                        appContext,
                        OPERATION_MOBILE_DATA,
                        new Intent(ACTION_TOOLS_NOTIFICATION).setPackage(PACKAGE_LAUNCHER).putExtra(
                                EXTRA_TOOLS_NOTIFY_OPERATION, OPERATION_MOBILE_DATA),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        rv.setOnClickPendingIntent(
                R.id.tools_notify_wifi_parent,
                PendingIntent.getService(
                        appContext,
                        OPERATION_WIFI,
                        new Intent(ACTION_TOOLS_NOTIFICATION).setPackage(PACKAGE_LAUNCHER).putExtra(
                                EXTRA_TOOLS_NOTIFY_OPERATION, OPERATION_WIFI),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        rv.setOnClickPendingIntent(
                R.id.tools_notify_torch_parent,
                PendingIntent.getService(
                        appContext,
                        OPERATION_TORCH,
                        new Intent(ACTION_TOOLS_NOTIFICATION).setPackage(PACKAGE_LAUNCHER).putExtra(
                                EXTRA_TOOLS_NOTIFY_OPERATION, OPERATION_TORCH),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        rv.setOnClickPendingIntent(
                R.id.tools_notify_clean,
                PendingIntent.getService(
                        appContext,
                        OPERATION_CLEAN,
                        new Intent(ACTION_TOOLS_NOTIFICATION).setPackage(PACKAGE_LAUNCHER).putExtra(
                                EXTRA_TOOLS_NOTIFY_OPERATION, OPERATION_CLEAN),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        rv.setOnClickPendingIntent(
                R.id.tools_notify_more,
                PendingIntent.getService(
                        appContext,
                        OPERATION_MORE,
                        new Intent(ACTION_TOOLS_NOTIFICATION).setPackage(PACKAGE_LAUNCHER).putExtra(
                                EXTRA_TOOLS_NOTIFY_OPERATION, OPERATION_MORE),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        updateViews(rv);
        notification.contentView = rv;
        // Request code 19 differs from OPERATION_MORE's 8, so this identical intent does not
        // cancel the More button's PendingIntent.
        notification.contentIntent = PendingIntent.getService(appContext, 19,
                new Intent(ACTION_TOOLS_NOTIFICATION).setPackage(PACKAGE_LAUNCHER).putExtra(
                        EXTRA_TOOLS_NOTIFY_OPERATION, OPERATION_MORE),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Failures from notify are ignored, and notificationShown is still set afterwards.
        try {
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
        }
        notificationShown = true;
    }

    private boolean notificationShown = false;
    private Bitmap batteryBitmap, maskBitmap = null;
    private Drawable chargingIcon = null;
    /**
     * The canvas and paint are reused for each redraw of batteryBitmap, which is why redraws run
     * under the object lock.
     */
    private Canvas canvas = new Canvas();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * SRC_IN paints only where the mask is opaque, so each filter tints the battery shape without
     * touching its transparent outline.
     */
    private PorterDuffColorFilter grayFilter = new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_IN),
            lowFilter = new PorterDuffColorFilter(0xFAF7432B, PorterDuff.Mode.SRC_IN),
            midFilter = new PorterDuffColorFilter(0xFAFFB400, PorterDuff.Mode.SRC_IN),
            highFilter = new PorterDuffColorFilter(0xFA6DE615, PorterDuff.Mode.SRC_IN);
    private int iconSize = 0;
    private Handler notifyHandler, mainHandler = new Handler();

    /**
     * Runs 2 seconds after the torch is switched off and frees the camera only if the torch has
     * not been turned back on meanwhile.
     */
    private final Runnable torchOffRunnable = new Runnable() {
        @Override
        public void run() {
            if (torchManager != null && !torchManager.isTorchOn()) {
                torchManager.releaseCamera();
            }
        }
    };

    /**
     * Redraws the battery bitmap, then sets the data, Wi-Fi and torch views. An empty mask returns
     * early and skips those views, but an exception while drawing is ignored and they are still
     * set.
     */
    private void updateViews(RemoteViews rv) {
        rv.setTextViewText(R.id.tools_notify_batt_label, batteryLevel + " %");
        try {
            if (maskBitmap == null) {
                maskBitmap = BitmapFactory.decodeResource(appContext.getResources(),
                        R.drawable.notification_battery_mask);
            }
            if (batteryBitmap == null) {
                int width = maskBitmap.getWidth();
                int height = maskBitmap.getHeight();
                if (width <= 0 || height <= 0) {
                    return;
                }
                batteryBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            canvas.setBitmap(batteryBitmap);
            paint.setColorFilter(grayFilter);
            // A full gray copy of the mask first, which forms the empty part of the battery.
            canvas.drawBitmap(maskBitmap, 0, 0, paint);

            // Fill the battery icon from the bottom up to the current level
            int level = batteryLevel <= 100 ? (batteryLevel <= 5 ? 5 : batteryLevel) : 100;
            // Levels up to 20 use the low color, 21–40 the middle one, and anything higher the
            // high one. Example: 35 gives the middle color.
            if (level <= 20) {
                paint.setColorFilter(lowFilter);
            } else if (level <= 40) {
                paint.setColorFilter(midFilter);
            } else {
                paint.setColorFilter(highFilter);
            }
            canvas.save();
            // Only the bottom level percent of the height is painted. Example: level 63 with a
            // 40-pixel bitmap gives a top of 37 * 40 / 100 = 14 by integer division, so rows 14–39
            // are colored.
            canvas.clipRect(0, (100 - level) * batteryBitmap.getHeight() / 100, batteryBitmap.getWidth(),
                    batteryBitmap.getHeight());
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            canvas.restore();

            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                // Centers a square of iconSize (15 dp) on the bitmap. The bitmap keeps this icon
                // until the next redraw paints over it.
                chargingIcon.setBounds(batteryBitmap.getWidth() / 2 - iconSize / 2,
                        batteryBitmap.getHeight() / 2 - iconSize / 2, batteryBitmap.getWidth() / 2 + iconSize / 2,
                        batteryBitmap.getHeight() / 2 + iconSize / 2);
                chargingIcon.draw(canvas);
            }

            rv.setImageViewBitmap(R.id.tools_notify_batt, batteryBitmap);
        } catch (Exception e) {
        }
        boolean enabled = networkSwitch.isMobileDataEnabled(appContext);
        rv.setImageViewResource(R.id.tools_notify_mobiledata_img,
                enabled ? R.drawable.tool_cellular_on : R.drawable.tool_cellular_off);
        enabled = networkSwitch.isWifiEnabled();
        String ssid = networkSwitch.getWifiSsid();
        rv.setImageViewResource(R.id.tools_notify_wifi_img,
                enabled ? R.drawable.tool_wifi_on : R.drawable.tool_wifi_off);
        // Shows the SSID when there is one, otherwise the generic Wi-Fi label.
        rv.setTextViewText(R.id.tools_notify_wifi_label, !TextUtils.isEmpty(ssid) ? ssid
                : appContext.getString(R.string.switcher_wifi));
        rv.setImageViewResource(R.id.tools_notify_torch,
                torchManager.isTorchOn() ? R.drawable.tool_torch_on : R.drawable.tool_torch_off);
    }

    /**
     * index is one of the OPERATION_ codes; any other value is ignored.
     */
    public void onToolClick(int index) {
        boolean enable;
        switch (index) {
            case OPERATION_BATTERY:
                SystemUtil.collapseStatusBar(appContext);
                StatsReporter.reportEvent(appContext, 1029);
                appContext.startActivity(new Intent(appContext, BatteryMainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case OPERATION_WIFI:
                enable = networkSwitch.isWifiEnabled();
                networkSwitch.setWifiEnabled(!enable);
                requestRefresh();
                StatsReporter.reportEvent(appContext, 1047);
                break;
            case OPERATION_TORCH:
                enable = torchManager.isTorchOn();
                torchManager.setTorchOn(!enable);
                // Cancels any pending release first, so repeated taps do not free the camera while
                // the torch is on.
                mainHandler.removeCallbacks(torchOffRunnable);
                // enable holds the old state, so true here means the torch was just turned off.
                if (enable) {
                    mainHandler.postDelayed(torchOffRunnable, 2000);
                }
                requestRefresh();
                StatsReporter.reportEvent(appContext, 1026);
                break;
            case OPERATION_MOBILE_DATA:
                enable = networkSwitch.isMobileDataEnabled(appContext);
                networkSwitch.setMobileDataEnabled(appContext, !enable);
                requestRefresh();
                StatsReporter.reportEvent(appContext, 1048);
                break;
            case OPERATION_MORE:
                try {
                    StatsReporter.reportEvent(appContext, 1031);
                    SystemUtil.collapseStatusBar(appContext);
                    ModeManager.getInstance().onSwitcherOpen();
                    appContext.startActivity(
                            new Intent(appContext, SwitcherActivity.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                                    .putExtra("extra", true));
                } catch (Exception e) {
                }
                break;
            case OPERATION_CLEAN:
                StatsReporter.reportEvent(appContext, 1025);
                long mills = System.currentTimeMillis();
                // A clean ran only moments ago: report nothing to free
                if (mills > LauncherApplication.lastCleanTime
                        && mills - LauncherApplication.lastCleanTime < DURATION_SKIP_CLEAR) {
                    ToastUtil.showToast(appContext, appContext.getString(
                            R.string.clear_toast_no_free));
                    SystemUtil.collapseStatusBar(appContext);
                    break;
                }
                // Created lazily with this object as its listener and reused for later cleans.
                if (cleaner == null) {
                    cleaner = new ProcessCleaner(appContext, this);
                }
                SystemUtil.collapseStatusBar(appContext);
                // Stored before the clean starts, so a second tap during a clean falls inside the
                // skip window.
                LauncherApplication.lastCleanTime = mills;
                cleaner.startClean(true);
                break;
            case OPERATION_REFRESH:
                requestRefresh();
                break;
        }
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onStatsChanged(int type, int stats) {
        requestRefresh();
    }

    @Override
    public void onSsidChanged(String ssid) {
        requestRefresh();
    }

    @Override
    public void onChanged() {
        requestRefresh();
    }

    @Override
    public void onCleanFinished(long freedKiB, int unusedServiceCount) {
        // A right shift by 10 divides by 1024 and rounds down: 1,500 KiB gives 1 MB, while 900 KiB
        // gives 0 and the nothing-freed toast.
        long mb = freedKiB >> 10;
        if (mb > 0) {
            ToastUtil.showToast(appContext, ToastUtil
                    .getColoredText(appContext, R.string.clear_toast_free, R.color.purple,
                            1, new String[] { mb + "MB" }));
        } else {
            ToastUtil.showToast(appContext, appContext.getString(
                    R.string.clear_toast_no_free));
        }
        if (cleaner != null) {
            cleaner.release();
        }
        // At most once a day, when another launcher is the default home
        long current = System.currentTimeMillis();
        // The first test also allows a jump when the clock now reads earlier than the stored time.
        if (current < lastLaunchTime || current - lastLaunchTime >= MILLS_ONE_DAY) {
            String top = TopAppUtil.getTopPackage(appContext);
            String launcher = SystemUtil.getDefaultLauncher(appContext);
            // Goes on only when the top app is not a wizard package and another, non-empty default
            // launcher is set.
            if (!WizardHelper.isWizardPackage(top)
                    && !PACKAGE_LAUNCHER.equals(launcher)
                    && !TextUtils.isEmpty(launcher)) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setPackage(launcher);
                // Checks that the default launcher really resolves a home activity before leaving
                // to it.
                if (appContext.getPackageManager().resolveActivity(home, 0) != null) {
                    if (WizardHelper.isWizardRunning(top)) {
                        WizardHelper.finishWizard(appContext);
                    }
                    ModeManager.getInstance().getCleanResultHandler().onMemoryFreed(mb);
                    // The time is recorded only when the jump home actually happens, so a skipped
                    // attempt does not use up the day.
                    lastLaunchTime = current;
                    SpHelper.putLong(appContext,
                            SP_KEY_TOOLS_NOTIFICATION_LAST_TIME_LAUNCH_SELF,
                            lastLaunchTime);
                    SystemUtil.goHome(appContext);
                }
            }
        }
    }
}
