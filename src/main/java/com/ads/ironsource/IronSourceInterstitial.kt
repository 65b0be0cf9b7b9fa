/*
 * Presents IronSource interstitials through BaseAd. Construction inits the SDK for interstitials.
 * onLoad registers a listener on IronSource itself, not on an ad object, that maps SDK events to
 * notify calls, then either reports loaded at once or starts a load. show posts the SDK show call
 * through runWithContext, and onDestroy does nothing.
 */
package com.ads.ironsource

import android.content.Context
import android.text.TextUtils

import com.ads.BaseAd
import com.ads.Interstitial
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.torreza.ads.config.AdUnits

class IronSourceInterstitial(context: Context) : BaseAd(), Interstitial {
    private val appContext: Context = context.applicationContext

    init {
        IronSourceManager.initIronSource(context, IronSource.AD_UNIT.INTERSTITIAL)
    }

    /**
     * An empty id becomes "DefaultInterstitial"; the onDestroy call has no effect because
     * onDestroy is empty.
     */
    override fun setUnitId(unitId: String) {
        if (TextUtils.isEmpty(unitId)) {
            super.setUnitId("DefaultInterstitial")
            onDestroy(unitId)
        } else {
            super.setUnitId(unitId)
        }
    }

    override fun onDestroy(unit: Any?) {
    }

    override fun onLoad() {
        IronSource.setInterstitialListener(object : InterstitialListener {
            override fun onInterstitialAdReady() {
                IronSourceManager.log("ready")
                notifyLoaded(this@IronSourceInterstitial)
            }

            override fun onInterstitialAdClosed() {
                IronSourceManager.log("closed")
                notifyDismissed()
            }

            // A failed show is only logged, so the caller gets neither a shown nor a failure
            // notice from this path.
            override fun onInterstitialAdShowFailed(error: IronSourceError?) {
                val msg = error?.errorMessage ?: "unknown"
                IronSourceManager.log("show failed: $msg")
            }

            override fun onInterstitialAdClicked() {
                IronSourceManager.log("clicked")
                notifyClicked()
            }

            override fun onInterstitialAdShowSucceeded() {
                IronSourceManager.log("show succeeded")
                notifyShown()
            }

            override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
                val msg = error?.errorMessage ?: "unknown"
                IronSourceManager.log("load failed: $msg")
                notifyFailed(msg)
            }

            // Only logged; the shown notice comes from onInterstitialAdShowSucceeded.
            override fun onInterstitialAdOpened() {
                IronSourceManager.log("opened")
            }

        })

        // When IronSource.isInterstitialReady() is true, loaded is reported at once and
        // IronSource.loadInterstitial() is not called.
        if (IronSource.isInterstitialReady()) {
            notifyLoaded(this)
        } else {
            IronSource.loadInterstitial()
        }
    }

    override fun show() {
        // The id is read once before posting; a null or empty id calls
        // IronSource.showInterstitial(), any other id calls IronSource.showInterstitial(id).
        val id = getUnitId()
        // The runnable runs later, and exceptions from showInterstitial are caught there and
        // passed to notifyCallFail.
        post(Runnable {
            logEvent(getUnitId(), "callshow")
            this@IronSourceInterstitial.runWithContext(
                appContext, Runnable {
                    try {
                        if (id.isNullOrEmpty()) {
                            IronSource.showInterstitial()
                        } else {
                            IronSource.showInterstitial(id)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()

                        // The unit id is read again here at run time, so it can differ from the id
                        // captured before posting.
                        logError(getUnitId(), "show error:${e.message}")
                        notifyCallFail()
                    }

                })
        })
    }

    override fun getAdType(): Int = AdUnits.INTERSTITIAL
}
