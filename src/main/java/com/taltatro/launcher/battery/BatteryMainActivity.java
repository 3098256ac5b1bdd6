/*
 * Shows the battery percentage and whether it is charging, read once from the sticky battery
 * broadcast when the screen is created.
 */
package com.taltatro.launcher.battery;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import com.taltatro.launcher.R;

public class BatteryMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        // A null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Level is scaled to a percentage with integer division, e.g. level 37 of scale 50 gives
        // 3700 / 50 = 74.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Only BATTERY_STATUS_CHARGING counts, so full or unknown shows as not charging.
        boolean charging = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING;
        ((TextView) findViewById(R.id.battery_level)).setText(
                getString(charging ? R.string.battery_charging : R.string.battery_not_charging, level));
    }
}
