/*
 * Screen of three switches for Wi-Fi, mobile data and the torch. Each switch is set from the
 * current state when the screen is created, and every toggle then goes straight to NetworkSwitch
 * or TorchManager.
 */
package com.taltatro.launcher.tools.switcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.taltatro.launcher.R;
import com.taltatro.launcher.device.network.NetworkSwitch;
import com.taltatro.launcher.tools.torch.TorchManager;

public class SwitcherActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    private NetworkSwitch networkSwitch;
    private TorchManager torchManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switcher);
        networkSwitch = NetworkSwitch.getInstance(this);
        torchManager = TorchManager.getInstance(this);
        bindSwitch(R.id.switcher_wifi, networkSwitch.isWifiEnabled());
        // isMobileDataEnabled reports false below Android O, so this switch starts unchecked
        // there.
        bindSwitch(R.id.switcher_mobile_data, networkSwitch.isMobileDataEnabled(this));
        bindSwitch(R.id.switcher_torch, torchManager.isTorchOn());
    }

    /**
     * The checked state is set before the listener is attached, so the initial value does not fire
     * onCheckedChanged and switch anything.
     */
    private void bindSwitch(int id, boolean checked) {
        CompoundButton button = findViewById(id);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button.getId() == R.id.switcher_wifi) {
            networkSwitch.setWifiEnabled(isChecked);
        } else if (button.getId() == R.id.switcher_mobile_data) {
            networkSwitch.setMobileDataEnabled(this, isChecked);
        } else {
            torchManager.setTorchOn(isChecked);
        }
    }
}
