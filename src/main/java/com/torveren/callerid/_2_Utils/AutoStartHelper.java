/*
 * For the current device brand, finds a vendor settings screen that controls whether apps may
 * start on their own, and either reports whether one exists or opens it. A static
 * brand-to-component map is filled once. Both public methods go through
 * createAutoStartManagementActivityIntent, which matches Build.BRAND against the map keys ignoring
 * case and keeps the intent only if IntentActivityHelper finds an activity that resolves it.
 */
package com.torveren.callerid._2_Utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class AutoStartHelper {
    private static final ComponentName XIAOMI_AUTO_START_ACTIVITY_COMPONENT = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    private static final ComponentName OPPO_AUTO_START_ACTIVITY_COMPONENT = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
    private static final ComponentName VIVO_AUTO_START_ACTIVITY_COMPONENT = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
    private static final ComponentName LETV_AUTO_START_ACTIVITY_COMPONENT = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    private static final ComponentName HUAWEI_AUTO_START_ACTIVITY_COMPONENT = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * Keys are lowercase brand names; two keys can share one component, so sibling brands open the
     * same screen.
     */
    private static final Map<String, ComponentName> autoStartActivityComponentAssociations;

    static {
        autoStartActivityComponentAssociations = new HashMap<>();
        autoStartActivityComponentAssociations.put("xiaomi", XIAOMI_AUTO_START_ACTIVITY_COMPONENT);
        autoStartActivityComponentAssociations.put("redmi", XIAOMI_AUTO_START_ACTIVITY_COMPONENT);
        autoStartActivityComponentAssociations.put("oppo", OPPO_AUTO_START_ACTIVITY_COMPONENT);
        autoStartActivityComponentAssociations.put("vivo", VIVO_AUTO_START_ACTIVITY_COMPONENT);
        autoStartActivityComponentAssociations.put("letv", LETV_AUTO_START_ACTIVITY_COMPONENT);
        autoStartActivityComponentAssociations.put("huawei", HUAWEI_AUTO_START_ACTIVITY_COMPONENT);
        autoStartActivityComponentAssociations.put("honor", HUAWEI_AUTO_START_ACTIVITY_COMPONENT);
    }

    /**
     * True only when the brand is in the map and the package manager can resolve its screen; false
     * on every other device.
     */
    public static boolean isAutoStartRestrictedDevice(final Context context) {
        return createAutoStartManagementActivityIntent(context) != null;
    }

    public static void showAutoStartManagementActivity(final Context context) {
        final Intent autoStartManagementActivityIntent = createAutoStartManagementActivityIntent(context);
        // No matching brand or no resolvable activity, so there is nothing to open.
        if (autoStartManagementActivityIntent == null) return;
        try {
            context.startActivity(autoStartManagementActivityIntent);
        } catch (ActivityNotFoundException exception) {
            // Unsuported device or incorrect naming for the auto start management activity
        }
    }

    private static Intent createAutoStartManagementActivityIntent(final Context context) {
        Intent autoStartManagementActivityIntent = null;
        // The HashMap's iteration order does not matter, since the keys are distinct lowercase
        // strings and at most one can equal the brand ignoring case.
        for (final String brand : autoStartActivityComponentAssociations.keySet()) {
            if (!Build.BRAND.equalsIgnoreCase(brand))
                continue;

            autoStartManagementActivityIntent = new Intent();
            autoStartManagementActivityIntent.setComponent(autoStartActivityComponentAssociations.get(brand));
            // A brand match whose activity is not installed yields null rather than an intent that
            // would fail to start.
            if (!IntentActivityHelper.isIntentActivityAvailable(context, autoStartManagementActivityIntent)) {
                autoStartManagementActivityIntent = null;
            }
            // Stops at the first matching brand, so a failed lookup is not retried with other
            // keys.
            break;
        }
        return autoStartManagementActivityIntent;
    }
}
