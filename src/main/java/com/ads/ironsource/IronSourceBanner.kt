/*
 * Provides an IronSource banner as a BaseAd Banner. Construction asks IronSourceManager to init
 * the SDK for banners. onLoad creates a banner layout on the activity from Splash2Activity, loads
 * it under the unit id, and maps the banner callbacks to notifyLoaded, notifyFailed and
 * notifyClicked. The caller attaches the view that getView returns, and onDestroy detaches that
 * view and drops its listener.
 */
package com.ads.ironsource

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.ads.Banner
import com.ads.BaseAd
import com.android.absbase.ui.activity.Splash2Activity
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener
import com.torreza.ads.config.AdUnits

class IronSourceBanner(context: Context) : BaseAd(), Banner {

    private val appContext: Context = context.applicationContext

    private var bannerLayout: IronSourceBannerLayout? = null

    init {
        IronSourceManager.initIronSource(context, IronSource.AD_UNIT.BANNER)
    }

    /**
     * An empty id is replaced by "DefaultBanner", and onDestroy clears any layout already made.
     */
    override fun setUnitId(unitId: String) {
        if (TextUtils.isEmpty(unitId)) {
            super.setUnitId("DefaultBanner")
            onDestroy(unitId)
        } else {
            super.setUnitId(unitId)
        }
    }

    override fun onLoad() {
        // The non-null cast throws if Splash2Activity.getActivity() returns null, so that activity
        // must exist before loading.
        bannerLayout =
            IronSource.createBanner(Splash2Activity.getActivity() as Activity, ISBannerSize.BANNER)
        bannerLayout?.setBannerListener(object : BannerListener {
            override fun onBannerAdLoaded() {
                IronSourceManager.log("banner loaded")
                notifyLoaded(this@IronSourceBanner)
            }

            override fun onBannerAdLoadFailed(error: IronSourceError?) {
                val msg = error?.errorMessage ?: "unknown"
                IronSourceManager.log("banner failed: $msg")
                notifyFailed(msg)
            }

            override fun onBannerAdClicked() {
                IronSourceManager.log("banner clicked")
                notifyClicked()
            }
        })
        // Each onLoad replaces the layout kept from an earlier call.
        IronSource.loadBanner(bannerLayout, getUnitId())
    }

    override fun onDestroy(unit: Any?) {
        (bannerLayout?.parent as? ViewGroup)?.removeView(bannerLayout)
        bannerLayout?.setBannerListener(null)
        bannerLayout = null
    }

    /**
     * Null before onLoad and after onDestroy.
     */
    override fun getView(): View? {
        return bannerLayout
    }

    override fun getAdType(): Int = AdUnits.BANNER
}
