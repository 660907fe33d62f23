/*
 * Reports whether at least one activity can handle an intent by asking the package manager for
 * matches; a missing package manager or an empty result counts as unavailable.
 */
package com.torveren.callerid._2_Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentActivityHelper {

    public static boolean isIntentActivityAvailable(final Context context, final Intent intent) {
        boolean result = false;

        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
            return false;
        // Only activities in the default category count, since those are the ones startActivity
        // launches.
        final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos != null && resolveInfos.size() > 0)
            result = true;

        return result;
    }
}
