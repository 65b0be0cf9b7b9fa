package com.ads.ironsource

import android.content.Context
import android.text.TextUtils

import com.ads.BaseAd
import com.ads.Interstitial
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.k.v
import com.ironsource.mediationsdk.logger.B

class IronSourceInterstitial(context: Context) : BaseAd(), Interstitial {
    private val appContext: Context = context.applicationContext

    init {
        IronSourceManager.initIronSource(context, IronSource.AD_UNIT.INTERSTITIAL)
    }

    /**
     * An empty id is replaced by "DefaultInterstitial"; onDestroy holds no state here, so that
     * call does nothing.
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
        // The listener is set through a static IronSource call and not on this instance, and it is
        // set again on every onLoad.
        IronSource.setInterstitialListener(object : v {
            override fun Q() {
                IronSourceManager.log("ready")
                notifyLoaded(this@IronSourceInterstitial)
            }

            override fun h() {
                IronSourceManager.log("closed")
                notifyDismissed()
            }

            // Show failures are only logged; unlike load failures they reach no notify callback.
            override fun k(error: B?) {
                val msg = error?.B() ?: "unknown"
                IronSourceManager.log("show failed: $msg")
            }

            override fun j() {
                IronSourceManager.log("clicked")
                notifyClicked()
            }

            override fun q() {
                IronSourceManager.log("show succeeded")
                notifyShown()
            }

            override fun Q(error: B?) {
                val msg = error?.B() ?: "unknown"
                IronSourceManager.log("load failed: $msg")
                notifyFailed(msg)
            }

            override fun k() {
                IronSourceManager.log("opened")
            }

        })

        // When IronSource.k() is true, loaded is reported at once and IronSource.B() is not
        // called.
        if (IronSource.k()) {
            notifyLoaded(this)
        } else {
            IronSource.B()
        }
    }

    override fun show() {
        // The id is read once before posting; a null or empty id calls IronSource.Q(), any other
        // id calls IronSource.B(id).
        val id = getUnitId()
        post(Runnable {
            logEvent(getUnitId(), "callshow")
            this@IronSourceInterstitial.runWithContext(
                appContext, Runnable {
                    try {
                        if (id.isNullOrEmpty()) {
                            IronSource.Q()
                        } else {
                            IronSource.B(id)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()

                        logError(getUnitId(), "show error:${e.message}")
                        notifyCallFail()
                    }

                })
        })
    }

    override fun getAdType(): Int = 101
}
