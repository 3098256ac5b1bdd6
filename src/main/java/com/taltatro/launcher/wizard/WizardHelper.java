/*
 * Recognises the setup-wizard packages, tells whether device setup is still under way, and can
 * mark the device provisioned.
 */
package com.taltatro.launcher.wizard;

import android.content.Context;
import android.provider.Settings;

import com.taltatro.launcher.app.LauncherApplication;

import java.util.Arrays;
import java.util.List;

public class WizardHelper {
    private static final List<String> WIZARD_PACKAGES = Arrays.asList(
            "com.google.android.setupwizard", "com.android.provision");

    public static boolean isWizardPackage(String pkg) {
        return WIZARD_PACKAGES.contains(pkg);
    }

    /**
     * Setup runs while the wizard is on top or the device is not yet provisioned.
     */
    public static boolean isWizardRunning(String top) {
        // Default 1 makes a missing setting count as provisioned; it reads through
        // LauncherApplication, so the application must have been created.
        return isWizardPackage(top) || Settings.Global.getInt(LauncherApplication.getInstance().getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1) == 0;
    }

    public static void finishWizard(Context context) {
        // Writing Settings.Global needs the WRITE_SECURE_SETTINGS permission.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
    }
}
