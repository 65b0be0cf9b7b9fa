/*
 * Wraps a DuAd interstitial in the BaseAd lifecycle. Construction calls DuAdManager.init, onLoad
 * builds an InterstitialAd for the numeric unit id and turns its listener callbacks into BaseAd
 * notify calls, and show posts the SDK's show through runWithContext. onDestroy releases the ad,
 * so a later show finds it null and logs an error instead.
 */
package com.ads.duad

import android.content.Context

import com.ads.BaseAd
import com.ads.Interstitial
import com.duapps.ad.InterstitialAd
import com.duapps.ad.InterstitialListener
import com.torreza.ads.config.AdUnits

class DuInterstitial(context: Context) : BaseAd(), Interstitial {
    private val TAG = DuInterstitial::class.java.name

    private val appContext: Context = context.applicationContext

    private var ad: InterstitialAd? = null

    /**
     * Runs on every construction; if it fails, each onLoad reports "not init".
     */
    init {
        DuAdManager.init()
    }

    override fun onLoad() {
        if (!DuAdManager.isInitialized()) {
            notifyFailed("not init")
            return
        }

        // The unit id must parse as an Int: "123" gives 123, while "abc" or a null id ends in a
        // failure that reports the raw id.
        val id = getUnitId()?.toIntOrNull()
        if (id == null) {
            notifyFailed("id is number: ${getUnitId()}")
            return
        }

        ad = InterstitialAd(appContext, id, InterstitialAd.Type.SCREEN).also {
            it.setInterstitialListener(object : InterstitialListener {
                override fun onAdReceive() {
                    notifyLoaded(this@DuInterstitial)
                }

                override fun onAdFail(error: Int) {
                    notifyFailed("error: $error")
                }

                override fun onAdPresent() {
                    notifyShown()
                }

                override fun onAdDismissed() {
                    notifyDismissed()
                }

                override fun onAdClicked() {
                    notifyClicked()
                }
            })
        }
        ad?.load()
    }

    override fun onDestroy(unit: Any?) {
        ad?.destroy()
        ad = null
    }

    override fun show() {
        with(ad) {
            // Inside with, this is the SDK ad. A null or unready ad is only logged, and no failure
            // is notified.
            if (this == null || !isReadyToShow()) {
                logError(getUnitId(), "show error: no ready to show")
                return
            }
            post(Runnable {
                logEvent(getUnitId(), "callshow")
                this@DuInterstitial.runWithContext(appContext, Runnable {
                    try {
                        // this@with targets the SDK ad's show, not this class's show, which would
                        // post again.
                        this@with.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logError(getUnitId(), "show error:${e.message}")
                        // An exception thrown by the SDK while showing is reported through
                        // notifyCallFail.
                        notifyCallFail()
                    }

                })
            })
        }
    }

    override fun getAdType() = AdUnits.DU_INTERSTITIAL
}
