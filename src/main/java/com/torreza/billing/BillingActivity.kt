/*
 * Binds the shared BillingManager to this activity, shows the premium price from its product
 * details and starts a purchase on buy. Results come back through PurchaseListener. Every way out,
 * whether the close button, back or a completed purchase, goes through close.
 */
package com.torreza.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.android.absbase.utils.ToastUtils
import com.torreza.R
import com.torreza.ui.BaseActivity
import com.torreza.view.CarouselView
import com.torreza.view.CountDownView

/**
 * Billing screen: premium banner carousel, offer countdown, price and buy. Closing opens the next
 * screen when one was given.
 */
class BillingActivity : BaseActivity(), View.OnClickListener, PurchaseListener {
    private val billingManager = BillingManager.getInstance()
    private var countDownView: CountDownView? = null
    private var priceView: TextView? = null
    private var next: Class<*>? = null

    override fun setupWindow(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_billing)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        priceView = findViewById(R.id.billing_price)
        findViewById<View>(R.id.billing_buy)?.setOnClickListener(this)
        findViewById<View>(R.id.billing_close)?.setOnClickListener(this)
        findViewById<CarouselView>(R.id.billing_carousel)?.startAutoScroll()
        countDownView = findViewById(R.id.billing_countdown)
        countDownView?.createTimer(OFFER_MILLIS)
        countDownView?.start()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The next screen arrives as a Serializable Class, the way BillingLauncher.start puts it.
        next = intent.getSerializableExtra(EXTRA_NEXT) as? Class<*>
        // Passing this activity lets purchases launch from it; startNow connects and syncs the
        // purchase state at once.
        billingManager.init(this, true)
        billingManager.setPurchaseListener(this)
        val details = billingManager.querySkuDetails(BillingConfig.SKU_PREMIUM)
        val price = billingManager.getPrice(BillingConfig.SKU_PREMIUM)
        // Without product details or a price, a fixed unavailable text is shown; otherwise the
        // price and the period's unit word, such as month, fill the format string.
        priceView?.text = if (details == null || price.isEmpty()) {
            getString(R.string.billing_price_unavailable)
        } else {
            getString(R.string.billing_price_format, price, billingManager.getLanguagePeriod(details.subscriptionPeriod, false))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.billing_buy -> billingManager.launchPurchase(BillingConfig.SKU_PREMIUM, "")
            R.id.billing_close -> close()
        }
    }

    override fun onResult(result: Boolean, sku: String?) {
        // A false result only shows a toast and keeps the screen open.
        if (result) {
            ToastUtils.show(this, getString(R.string.billing_purchase_success))
            close()
        } else {
            ToastUtils.show(this, getString(R.string.billing_purchase_not_completed))
        }
    }

    override fun onError() {
        ToastUtils.show(this, getString(R.string.billing_unavailable))
    }

    override fun onBackPressed() {
        // Back skips the default handling and goes through close.
        close()
    }

    private fun close() {
        next?.let { startActivity(Intent(this, it)) }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownView?.stop()
        // The manager is a process-wide singleton, so the listener is cleared to stop results from
        // reaching this destroyed screen.
        billingManager.setPurchaseListener(null)
    }

    companion object BillingLauncher {
        private const val EXTRA_SOURCE = "source"
        private const val EXTRA_NEXT = "next"
        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms, a two-hour offer countdown.
         */
        private const val OFFER_MILLIS = 2 * 60 * 60 * 1000L

        /**
         * JvmOverloads gives Java callers start(context), start(context, source) and the full
         * form.
         */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, source: String = "", next: Class<*>? = null) {
            val intent = Intent(context, BillingActivity::class.java)
            intent.putExtra(EXTRA_SOURCE, source)
            next?.let { intent.putExtra(EXTRA_NEXT, it) }
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
