// Stand-in for the IronSource mediation SDK's integration check (outside library, not served by any registry): logs whether the SDK's ad screen is declared in the manifest.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ironsource.sdk.controller.InterstitialActivity;

public final class IntegrationHelper {

    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        try {
            // Only this one activity is checked, where IronSource also checks adapters and
            // permissions.
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, InterstitialActivity.class), 0);
            Log.d("IronSource", "integration ok");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("IronSource", "InterstitialActivity is not declared in the manifest");
        }
    }
}
