/*
 * Sits between one adapter and the caller: AdManager installs it as the adapter's listener, and
 * each adapter event goes to whichever of AdListener and BatiStateWatcher was supplied. Views it
 * hands out are registered with AdManager, so a later registerAdView or release can report the
 * impression.
 */
package com.torreza.ads

import android.view.LayoutInflater
import android.view.View
import com.ads.Banner
import com.ads.BaseAd
import com.ads.Interstitial
import com.adsdk.core.ad.AdListener
import com.adsdk.core.ad.model.AdObject
import com.android.absbase.AppContextHolder
import com.toolkit.core.ads.BatiStateWatcher
import com.toolkit.core.ads.loader.BatiLoader

/** One loaded placement: hands its adapter's events to the caller's AdListener or BatiStateWatcher. */
class AdHolder internal constructor(
    private val name: String,
    private val ad: BaseAd,
    private val listener: AdListener?,
    private val watcher: BatiStateWatcher?
) : BaseAd.Listener {

    private var impressed = false

    /** The ad's own view (a banner's), or null. */
    fun getAdView(): View? = (ad as? Banner)?.getView()?.also { AdManager.track(it, this) }

    /** Inflates a layout for an ad without a view of its own; a tap on it is the ad's click. */
    fun inflateAdView(layoutId: Int): View {
        // With no parent given, layout attributes on the layout's root are ignored until the view
        // is added to a container.
        val view = LayoutInflater.from(AppContextHolder.getContext()).inflate(layoutId, null)
        // The tap goes straight to onClicked, not through the adapter's posted events.
        view.setOnClickListener { onClicked() }
        AdManager.track(view, this)
        return view
    }

    /** Shows an interstitial in its own screen (null), or hands out a banner's view. */
    fun show(): View? {
        if (ad is Interstitial) {
            ad.show()
            return null
        }
        return getAdView()
    }

    fun destroy() {
        // Untracked first, so no view still maps to this holder once the adapter is torn down and
        // its listener cleared.
        AdManager.untrack(this)
        ad.destroy()
    }

    internal fun onImpression() {
        // Reports a show at most once per load: onShown, whether called by the adapter or from
        // here, sets the flag, and onLoaded clears it.
        if (!impressed) {
            onShown()
        }
    }

    private fun adObject() = AdObject(name, ad.getUnitId())

    private fun loader() = BatiLoader(name, ad.getUnitId())

    override fun onLoaded(ad: BaseAd) {
        impressed = false
        listener?.onAdLoaded(adObject())
        watcher?.onAdPrepared(loader())
    }

    override fun onFailed(error: String) {
        listener?.onAdFailed(error)
        watcher?.onAdFailed(error)
    }

    override fun onShown() {
        impressed = true
        listener?.onAdShown(adObject())
        watcher?.onAdShown(loader())
    }

    override fun onDismissed() {
        listener?.onAdClosed(adObject())
        watcher?.onAdClosed(loader())
    }

    override fun onClicked() {
        listener?.onAdClicked(adObject())
        watcher?.onAdClicked(loader())
    }

    /**
     * A failed show reaches callers as a load failure with a fixed message.
     */
    override fun onCallFail() = onFailed("show failed")
}
