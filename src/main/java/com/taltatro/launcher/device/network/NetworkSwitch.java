/*
 * Process-wide singleton that reads and switches Wi-Fi and mobile data and turns system network
 * broadcasts into listener callbacks. A single BroadcastReceiver on the application context is
 * registered when the first listener is added and unregistered when the last one is removed, so
 * the listener list also decides whether broadcasts are received. Wi-Fi state broadcasts go to
 * onStateChanged and, for settled states, onStatsChanged; connection broadcasts deliver the
 * current SSID; connectivity broadcasts give a bare onChanged. Mobile data goes through
 * TelephonyManager, from Android O on only.
 */
package com.taltatro.launcher.device.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import common.util.android.system.SystemServices;

/**
 * Switches Wi-Fi and mobile data; tells its listeners of changes while it has any.
 */
public class NetworkSwitch {
    /**
     * Created lazily by getInstance and never cleared here.
     */
    private static NetworkSwitch instance;

    /**
     * The application context, so the singleton holds no activity and its receiver lives with the
     * process.
     */
    private final Context appContext;
    private final WifiManager wifiManager;
    private final List<NetworkListener> listeners = new ArrayList<NetworkListener>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every action but used only for WIFI_STATE_CHANGED_ACTION; other broadcasts
            // fall back to WIFI_STATE_UNKNOWN.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            for (NetworkListener listener : listeners) {
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    listener.onStateChanged(state);
                    // Intermediate states such as enabling, disabling or unknown go only to
                    // onStateChanged.
                    if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
                        listener.onStatsChanged(ConnectivityManager.TYPE_WIFI, state);
                    }
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // The SSID is read fresh from WifiManager, not from the broadcast, and may be
                    // null.
                    listener.onSsidChanged(getWifiSsid());
                } else {
                    // Reached by CONNECTIVITY_ACTION, the only other action in the filter.
                    listener.onChanged();
                }
            }
        }
    };

    private NetworkSwitch(Context context) {
        appContext = context.getApplicationContext();
        wifiManager = (WifiManager) SystemServices.getService(appContext, Context.WIFI_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore the context
     * passed.
     */
    public static synchronized NetworkSwitch getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkSwitch(context);
        }
        return instance;
    }

    public void addListener(NetworkListener listener) {
        // Registers only on the empty-to-nonempty step, so the receiver is registered once however
        // many listeners join.
        if (listeners.isEmpty()) {
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(receiver, filter);
        }
        // A listener added twice is stored twice and gets each callback twice.
        listeners.add(listener);
    }

    public void removeListener(NetworkListener listener) {
        // Unregisters only when a listener that was present is removed and the list becomes empty,
        // so removing an unknown listener never unregisters.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            appContext.unregisterReceiver(receiver);
        }
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void setWifiEnabled(boolean enabled) {
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Without its quotes, and null when there is none or it is unknown.
     */
    public String getWifiSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // Strips one pair of surrounding quotes, e.g. "\"Home\"" becomes Home; a name without both
        // quotes is returned unchanged.
        return ssid.replaceAll("^\"(.*)\"$", "$1");
    }

    /**
     * TelephonyManager offers the mobile data switch from O on.
     */
    public boolean isMobileDataEnabled(Context context) {
        // Below O this reports false, whatever the real state.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getTelephonyManager(context).isDataEnabled();
    }

    public void setMobileDataEnabled(Context context, boolean enabled) {
        // Below O the request does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getTelephonyManager(context).setDataEnabled(enabled);
        }
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) SystemServices.getService(context, Context.TELEPHONY_SERVICE);
    }

    public interface NetworkListener {
        void onStateChanged(int state);

        void onStatsChanged(int type, int stats);

        void onSsidChanged(String ssid);

        void onChanged();
    }
}
