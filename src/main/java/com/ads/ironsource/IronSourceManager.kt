/*
 * Starts the IronSource SDK for one ad unit type per call. It uses the app key from AdSdk config
 * and an Activity taken from the context or from Splash2Activity, and stops with a debug log when
 * the key is missing. It also tells whether an activity belongs to IronSource, and it logs only in
 * debug.
 */
package com.ads.ironsource

import android.app.Activity
import android.content.Context

import com.adcore.AdSdk
import com.adcore.DebugMode
import com.android.absbase.helper.log.Logger
import com.android.absbase.ui.activity.Splash2Activity
import com.android.absbase.utils.BuildUtils
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.sdk.controller.ControllerActivity
import com.ironsource.sdk.controller.InterstitialActivity
import com.ironsource.sdk.controller.OpenUrlActivity

object IronSourceManager {
    private val TAG = IronSourceManager::class.java.name

    /**
     * True in debug builds or when DebugMode is enabled; it gates the logging and the integration
     * check.
     */
    private val debug = BuildUtils.isDebug() || DebugMode.isEnabled()

    fun initIronSource(context: Context, unit: IronSource.AD_UNIT) {
        val appKey: String? = AdSdk.getConfigManager().getConfig().getIronSourceAppKey()
        if (appKey.isNullOrEmpty()) {
            if (debug) {
                Logger.d(TAG, "app key is null")
            }

            return;
        }

        // A non-Activity context, such as the application context, falls back to Splash2Activity's
        // activity, and the cast throws if that is null.
        val activity = if (context is Activity) context
        else Splash2Activity.getActivity() as Activity

        com.ironsource.sdk.B_2.w(activity)

        IronSource.init(activity, appKey, unit)
        if (debug) {
            // The integration check runs only in debug.
            IntegrationHelper.validateIntegration(activity)
        }
    }

    /**
     * Gives false for null.
     */
    fun isIronSourceActivity(activity: Activity?) =
            activity is ControllerActivity
                || activity is InterstitialActivity
                || activity is OpenUrlActivity

    fun log(msg: String) {
        if (debug) {
            Logger.d(TAG, msg)
        }
    }
}
