/*
 * Runs the launch screen: it reads feature flags, then either shows a timed animated splash or a
 * privacy-consent view on first use. Both paths end in goToMain, which refreshes billing config
 * and opens either a billing screen or MainActivity, then finishes. Each onCreate also adds one to
 * the stored launch count. The delayed move on is held as a single Runnable so onDestroy can
 * cancel it.
 */
package com.torreza.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import com.android.absbase.utils.thread.ThreadUtils
import com.torreza.AppPrefs
import com.torreza.R
import com.torreza.billing.BillingActivity
import com.torreza.billing.BillingConfig
import com.torreza.billing.BillingManager

class SplashActivity : Activity() {

    private val billingManager = BillingManager.getInstance()
    /**
     * A single Runnable instance, so the same object can be posted and later removed.
     */
    private val goToMainTask = Runnable { goToMain() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        AppPrefs.FeatureGate.setLaunching(true)
        AppPrefs.FeatureGate.init()

        // Once privacy has been accepted, the splash is timed; before that, nothing moves on until
        // the user accepts.
        if (AppPrefs.FeatureGate.isPrivacyAccepted()) {
            billingManager.init(this, false)
            showAnimatedSplash()
        } else {
            showPrivacyCheck()
        }

        // 记录启动次数
        val times = AppPrefs.FeatureGate.launchCount()
        AppPrefs.FeatureGate.setLaunchCount(times + 1)

        billingManager.init(this, false)
    }

    private fun showAnimatedSplash() {
        val viewStub = findViewById<ViewStub>(R.id.viewstub_splash)
        val rlSplash = viewStub.inflate() as RelativeLayout
        val ivBg = rlSplash.findViewById<ImageView>(R.id.iv_background)
        rlSplash.findViewById<View>(R.id.icon)
        rlSplash.findViewById<View>(R.id.title)

        ivBg?.visibility = View.GONE

        // Billing mode 1 waits 5000 ms before moving on; any other mode waits 3000 ms.
        val delay = if (AppPrefs.FeatureGate.billingMode() == 1) 5000L else 3000L
        ThreadUtils.postDelayed(goToMainTask, delay)
    }

    private fun showPrivacyCheck() {
        val viewStub = findViewById<ViewStub>(R.id.viewstub_privacy_check)
        val view = viewStub.inflate()
        (view as SplashPrivacyView).setOnPrivacyViewClickListener(object : SplashPrivacyView.OnPrivacyViewClickListener {
            override fun onAccept() {
                AppPrefs.FeatureGate.setPrivacyAccepted(true)
                // Accepting moves on at once, with no splash delay.
                goToMain()
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun goToMain() {
        // The config is refreshed first so the purchase and enable checks below see current
        // values.
        BillingConfig.refresh()

        // All four checks must hold to show billing at launch; any that fails opens MainActivity
        // directly, with entrance 0.
        if (AppPrefs.FeatureGate.billingMode() == 1 && !BillingConfig.isPurchased()
            && BillingConfig.isBillingEnabled() && BillingConfig.isSplashBillingEnabled()) {
            BillingActivity.start(this, "splash", MainActivity::class.java)
        } else {
            MainActivity.start(this)
        }

        overridePendingTransition(
            R.anim.activity_no_animation,
            R.anim.activity_close_exit
        )
        // Finishing here takes the splash off the back stack, so back from the next screen does
        // not return to it.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving before the delay ends drops the pending move on.
        ThreadUtils.removeCallbacks(goToMainTask)
        billingManager.release()
    }
}
