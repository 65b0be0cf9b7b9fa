/*
 * Each load builds an adapter, wraps it in an AdHolder and starts it. Holders register their views
 * in a weak map, so a view can later be traced back to report its impression.
 */
package com.torreza.ads

import android.view.View
import com.ads.BaseAd
import com.ads.duad.DuInterstitial
import com.ads.ironsource.IronSourceBanner
import com.ads.ironsource.IronSourceInterstitial
import com.adsdk.core.ad.AdListener
import com.android.absbase.AppContextHolder
import com.toolkit.core.ads.BatiStateWatcher
import com.torreza.ads.config.AdConfig
import com.torreza.ads.config.AdUnits
import java.util.WeakHashMap

/** Creates the ad adapters for the app's placements and keeps track of the ad views it hands out. */
object AdManager {

    /**
     * Weak keys let a discarded view drop out without an untrack call.
     */
    private val views = WeakHashMap<View, AdHolder>()

    fun loadBanner(name: String, unitId: String, listener: AdListener): AdHolder =
        load(name, AdConfig(unitId, AdUnits.BANNER), listener, null)

    fun loadInterstitial(name: String, unitId: String, listener: AdListener): AdHolder =
        load(name, AdConfig(unitId, AdUnits.interstitialType(unitId)), listener, null)

    fun loadAd(name: String, config: AdConfig, watcher: BatiStateWatcher): AdHolder =
        load(name, config, null, watcher)

    private fun load(name: String, config: AdConfig, listener: AdListener?, watcher: BatiStateWatcher?): AdHolder {
        val context = AppContextHolder.getContext()
        // Only BANNER and DU_INTERSTITIAL pick their own adapter; every other type, INTERSTITIAL
        // included, gets IronSourceInterstitial.
        val ad: BaseAd = when (config.adType) {
            AdUnits.BANNER -> IronSourceBanner(context)
            AdUnits.DU_INTERSTITIAL -> DuInterstitial(context)
            else -> IronSourceInterstitial(context)
        }
        val holder = AdHolder(name, ad, listener, watcher)
        // Listener and unit are set before load, since load logs the unit and its events must find
        // the holder in place.
        ad.listener = holder
        ad.setUnitId(config.unitId)
        ad.load()
        return holder
    }

    /** The app has taken the view for good: its impression is reported and it is no longer tracked. */
    fun release(view: View?) {
        views.remove(view)?.onImpression()
    }

    /** The view is on screen: its impression is reported. */
    fun registerAdView(view: View) {
        views[view]?.onImpression()
    }

    internal fun track(view: View, holder: AdHolder) {
        views[view] = holder
    }

    internal fun untrack(holder: AdHolder) {
        // Removes every view handed out for the holder, since getAdView and inflateAdView may each
        // have added one.
        views.entries.removeAll { it.value === holder }
    }
}
