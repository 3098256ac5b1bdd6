/*
 * Robolectric tests that drive ToolsService through its notification. Each test builds the service
 * from the start intent the application sent, taps views in the posted notification, replays the
 * start commands those taps record, and checks the notification, the shadowed system services and
 * the activities started. Process-wide singletons and the clean time are reset before each test.
 * idle drains the main looper, then the mode worker, then main again, because a clean runs on the
 * worker and posts its result back. MemoryShadow makes killing a package raise available memory by
 * a known amount.
 */
package com.taltatro.launcher.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatro.launcher.R;
import com.taltatro.launcher.app.LauncherApplication;
import com.taltatro.launcher.battery.BatteryMainActivity;
import com.taltatro.launcher.device.network.NetworkSwitch;
import com.taltatro.launcher.mode.ModeManager;
import com.taltatro.launcher.tools.switcher.SwitcherActivity;
import com.taltatro.launcher.tools.torch.TorchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolsServiceTest {
    /**
     * Extra key holding the operation code the service acts on.
     */
    private static final String OPERATION = ToolsNotifier.EXTRA_TOOLS_NOTIFY_OPERATION;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same shadowed services the code under test gets from the application, so state set here
     * is what it sees.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private ServiceController<ToolsService> service;

    @Before
    public void startService() {
        // The process-wide singletons outlive the application of an earlier test.
        for (Class<?> singleton : Arrays.asList(NetworkSwitch.class, TorchManager.class, ModeManager.class)) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        LauncherApplication.lastCleanTime = 0;
        // LauncherApplication.onCreate asked to start ToolsService; that recorded intent is the
        // one the service is built from.
        service = Robolectric.buildService(ToolsService.class, shadowOf(app).getNextStartedService()).create();
        // Runs the first start command as the system would after create, so a notification is
        // posted before each test.
        startCommand(service.getIntent());
    }

    private void startCommand(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /**
     * Main, worker, main: work posted to the worker is run, and any result it posts back to main
     * is delivered before asserting.
     */
    private void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(ModeManager.getWorkerThread().getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private Notification notification() {
        // Looks up the notification posted under the id the service uses.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100011);
    }

    private View view(int id) {
        // Inflates the posted RemoteViews into a fresh parent, so each read reflects the latest
        // notification.
        return notification().contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    private int image(int id) {
        // Compares icons by the resource their drawable was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        // A click fires the view's PendingIntent, which Robolectric records as a started service;
        // replaying that intent is how the service sees the tap.
        view(id).performClick();
        startCommand(shadowOf(app).getNextStartedService());
    }

    private void broadcast(Intent intent) {
        // Sticky, so later registrations, such as BatteryMainActivity's null-receiver read, also
        // see this value.
        app.sendStickyBroadcast(intent);
        idle();
    }

    private Intent battery(int level, int status) {
        // Scale 100 makes the level equal the expected percentage.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void startPostsOngoingNotificationWhoseButtonsSendTheirOperations() {
        Notification notification = notification();
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, notification.flags);
        // The notifier hands back the same object that was posted.
        assertSame(notification, ReflectionHelpers.<ToolsNotifier>getField(service.get(), "notifier").getNotification());
        int[] buttons = {R.id.tools_notify_batt_parent, R.id.tools_notify_mobiledata_parent,
                R.id.tools_notify_wifi_parent, R.id.tools_notify_torch_parent, R.id.tools_notify_clean,
                R.id.tools_notify_more};
        // Operation codes expected from the buttons in order; the last one is also what the
        // notification body sends.
        int[] operations = {1, 2, 3, 4, 5, 8};
        for (int i = 0; i < buttons.length; i++) {
            // The click only records the start; the command is not run here.
            view(buttons[i]).performClick();
            assertEquals(operations[i], shadowOf(app).getNextStartedService().getIntExtra(OPERATION, 0));
        }
        assertEquals(8, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra(OPERATION, 0));
    }

    @Test
    public void batteryBroadcastRefreshesTheLabelAndIcon() {
        // 37 of 100 gives the "37 %" label.
        broadcast(battery(37, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("37 %", text(R.id.tools_notify_batt_label));
        assertNotNull(((ImageView) view(R.id.tools_notify_batt)).getDrawable());
        broadcast(battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("15 %", text(R.id.tools_notify_batt_label));
    }

    @Test
    public void destroyCancelsTheNotificationAndStopsListening() {
        // The worker is paused and only main is idled, so the battery update is handled before
        // destroy while worker tasks stay queued.
        shadowOf(ModeManager.getWorkerThread().getLooper()).pause();
        app.sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowLooper.idleMainLooper();
        service.destroy();
        // A broadcast after destroy must not post a notification again, showing the receivers are
        // gone.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(notification());
    }

    @Test
    public void wifiAndMobileDataButtonsToggleThem() {
        // Starting with Wi-Fi on makes the first tap turn it off.
        wifi.setWifiEnabled(true);
        tap(R.id.tools_notify_wifi_parent);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.tool_wifi_off, image(R.id.tools_notify_wifi_img));
        // With Wi-Fi off the label shows the plain switcher text instead of an SSID.
        assertEquals(app.getString(R.string.switcher_wifi), text(R.id.tools_notify_wifi_label));
        tap(R.id.tools_notify_wifi_parent);
        assertEquals(R.drawable.tool_wifi_on, image(R.id.tools_notify_wifi_img));
        tap(R.id.tools_notify_mobiledata_parent);
        // One tap turns data on, so it starts off here.
        assertTrue(telephony.isDataEnabled());
        assertEquals(R.drawable.tool_cellular_on, image(R.id.tools_notify_mobiledata_img));
        tap(R.id.tools_notify_mobiledata_parent);
        assertEquals(R.drawable.tool_cellular_off, image(R.id.tools_notify_mobiledata_img));
    }

    @Test
    public void changesFromOutsideRefreshTheNotification() {
        // SSID given without quotes; the label shows it after the network-state broadcast.
        shadowOf(wifi.getConnectionInfo()).setSSID("Home");
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals("Home", text(R.id.tools_notify_wifi_label));
        wifi.setWifiEnabled(false);
        // Wi-Fi is really off before the broadcast, so the state read back matches the extra.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(R.drawable.tool_wifi_off, image(R.id.tools_notify_wifi_img));
        shadowOf(telephony).setDataEnabled(true);
        // A bare connectivity broadcast makes the notifier read mobile data again.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(R.drawable.tool_cellular_on, image(R.id.tools_notify_mobiledata_img));
    }

    @Test
    public void torchButtonTogglesTheTorchAndReleasesTheCameraTwoSecondsAfterTheLastOff() {
        tap(R.id.tools_notify_torch_parent);
        // The camera TorchManager opened on the first tap.
        Camera camera = ReflectionHelpers.getField(TorchManager.getInstance(app), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.tool_torch_on, image(R.id.tools_notify_torch));
        tap(R.id.tools_notify_torch_parent);
        assertEquals(R.drawable.tool_torch_off, image(R.id.tools_notify_torch));
        // Off at time 0, then on again at 1 s, inside the two-second window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(R.id.tools_notify_torch_parent);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // At 3 s the camera is still held: the on at 1 s cancelled the release due at 2 s.
        assertFalse(shadowOf(camera).isReleased());
        tap(R.id.tools_notify_torch_parent);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Off at 3 s and released by 5 s.
        assertTrue(shadowOf(camera).isReleased());
    }

    /**
     * Killing a package frees the KiB that its name ends in.
     */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        /**
         * Packages killed during one clean; clean clears it first.
         */
        static final List<String> KILLED = new ArrayList<String>();

        @Implementation
        @Override
        protected void killBackgroundProcesses(String pkg) {
            KILLED.add(pkg);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            getMemoryInfo(info);
            // "app.1500".substring(4) is "1500", so killing it adds 1500 × 1024 bytes to availMem.
            info.availMem += Long.parseLong(pkg.substring(4)) * 1024;
            setMemoryInfo(info);
        }
    }

    private void clean(int... heldKiB) {
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        for (int kib : heldKiB) {
            // Package "app.<kib>" makes the shadow free that many KiB when it is killed.
            RunningAppProcessInfo info = new RunningAppProcessInfo("app", kib, new String[] {"app." + kib});
            // IMPORTANCE_CACHED is above IMPORTANCE_SERVICE, so the cleaner kills these without
            // services being included.
            info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
            processes.add(info);
        }
        // The cleaner skips its own uid, so the first entry is never killed or counted.
        processes.get(0).uid = Process.myUid(); // this app's own
        shadowOf(am).setProcesses(processes);
        // Available memory starts from zero, so the rise equals the KiB killed.
        shadowOf(am).setMemoryInfo(new ActivityManager.MemoryInfo());
        MemoryShadow.KILLED.clear();
        tap(R.id.tools_notify_clean);
    }

    @Test
    @Config(shadows = MemoryShadow.class)
    public void cleanKillsBackgroundProcessesAndToastsTheFreedMemoryAtMostOnceIn20s() {
        // 9000 is skipped as this app's own; 1500 + 3000 = 4500 KiB is freed and toasted as 4MB.
        clean(9000, 1500, 3000);
        assertEquals(Arrays.asList("app.1500", "app.3000"), MemoryShadow.KILLED);
        assertEquals("4MB freed", ShadowToast.getTextOfLatestToast());
        // Inside the time limit nothing is killed and the no-free message is shown.
        clean(0, 3000);
        assertTrue(MemoryShadow.KILLED.isEmpty());
        assertEquals(app.getString(R.string.clear_toast_no_free), ShadowToast.getTextOfLatestToast());
        LauncherApplication.lastCleanTime = 0;
        // 1000 KiB, under one MB, is killed yet still gets the no-free message.
        clean(0, 1000);
        assertEquals(Arrays.asList("app.1000"), MemoryShadow.KILLED);
        assertEquals(app.getString(R.string.clear_toast_no_free), ShadowToast.getTextOfLatestToast());
    }

    private void setDefaultHome(String pkg) {
        ComponentName home = new ComponentName(pkg, pkg + ".Home");
        // The filter carries CATEGORY_DEFAULT because resolving with MATCH_DEFAULT_ONLY needs it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    private boolean cleanGoesHome() {
        // Lifts the short time limit, so only the other conditions decide.
        LauncherApplication.lastCleanTime = 0;
        clean(0, 3000);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && started.hasCategory(Intent.CATEGORY_HOME);
    }

    @Test
    @Config(shadows = MemoryShadow.class)
    public void cleanGoesHomeOnceADayWhenAnotherLauncherIsDefaultAndNoWizardIsOnTop() {
        setDefaultHome(app.getPackageName());
        // With this app as the default home, a clean does not go home.
        assertFalse(cleanGoesHome());
        // Robolectric resolves home to the other launcher once both are there.
        setDefaultHome("com.other.launcher");
        ActivityManager.RunningTaskInfo wizard = new ActivityManager.RunningTaskInfo();
        wizard.topActivity = new ComponentName("com.google.android.setupwizard", "Setup");
        shadowOf(am).setTasks(Arrays.asList(wizard));
        // A setup wizard on top also keeps the clean from going home.
        assertFalse(cleanGoesHome());
        shadowOf(am).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        // Not provisioned and no wizard on top: the clean goes home and marks the device
        // provisioned.
        assertTrue(cleanGoesHome());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0));
        // 3000 KiB freed is recorded as 2 MB.
        assertEquals(2, ModeManager.getInstance().getCleanResultHandler().freedMb);
        // The time is stored, so a restarted service keeps the limit.
        service.destroy();
        startService();
        // The stored time from the clean above blocks going home again.
        assertFalse(cleanGoesHome());
    }

    private Intent collapsedAndStarted(Class<?> activity) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The shade must be collapsed last, before the activity is opened.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, broadcasts.get(broadcasts.size() - 1).getAction());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        // Started from the service, so it needs its own task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    @Test
    public void batteryButtonOpensTheBatteryScreen() {
        broadcast(battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING));
        tap(R.id.tools_notify_batt_parent);
        Intent started = collapsedAndStarted(BatteryMainActivity.class);
        // Built from the recorded intent; the sticky broadcast above gives it 64 %.
        TextView level = Robolectric.buildActivity(BatteryMainActivity.class, started).setup().get()
                .findViewById(R.id.battery_level);
        assertEquals(app.getString(R.string.battery_not_charging, 64), level.getText().toString());
    }

    @Test
    public void moreButtonAndBodyOpenTheSwitcher() {
        tap(R.id.tools_notify_more);
        // The more button's intent carries a boolean "extra" set to true.
        assertTrue(collapsedAndStarted(SwitcherActivity.class).getBooleanExtra("extra", false));
        // Replays the body's saved intent; with the more button that makes two openings.
        startCommand(shadowOf(notification().contentIntent).getSavedIntent());
        Intent started = collapsedAndStarted(SwitcherActivity.class);
        assertEquals(2, ModeManager.getInstance().switcherOpenCount);
        wifi.setWifiEnabled(true);
        View wifiSwitch = Robolectric.buildActivity(SwitcherActivity.class, started).setup().get()
                .findViewById(R.id.switcher_wifi);
        // The switch starts checked, so the click turns Wi-Fi off through NetworkSwitch.
        wifiSwitch.performClick();
        assertFalse(wifi.isWifiEnabled());
    }
}
