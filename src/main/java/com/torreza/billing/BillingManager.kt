/*
 * All work runs through connected, which binds a client to the application context. It then runs
 * the step at once when the client is ready, or after a successful connection, and reports a
 * failed connection as onError to the current listener. startSetup writes whether the premium SKU
 * is owned into BillingConfig; launchPurchase needs the activity from init and records a premium
 * purchase when it completes.
 */
package com.torreza.billing

import android.app.Activity
import android.content.Context
import com.android.absbase.AppContextHolder
import com.android.billing.compat.BillingServiceClient
import com.android.billing.compat.bean.SkuDetailsItem
import com.torreza.R
import java.lang.ref.WeakReference

/**
 * The app's billing over the billing service client: connects, syncs the purchase state into
 * BillingConfig and runs purchases for the activity given to init.
 */
class BillingManager private constructor() : BillingManager2 {
    private var client: BillingServiceClient? = null
    /**
     * The application context the client was made for; a different one makes bind replace the
     * client.
     */
    private var boundContext: Context? = null
    /**
     * Weak so the singleton does not keep a finished activity alive; purchases fail with onError
     * once it is gone.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var purchaseListener: PurchaseListener? = null

    /** Binds to [activity], from which purchases start; with [startNow] the connection starts at once. */
    fun init(activity: Activity, startNow: Boolean) {
        activityRef = WeakReference(activity)
        bind(activity)
        if (startNow) startBilling()
    }

    /** Connects when needed and syncs the purchase state with what the service owns. */
    fun startBilling() {
        startSetup()
    }

    /** Keeps one client per application context; a new application gets a new client. */
    override fun bind(context: Context) {
        // Uses the application context, or the given one when it has none, so a client outlives
        // any single activity.
        val app = context.applicationContext ?: context
        if (client == null || app !== boundContext) {
            client?.endConnection()
            client = BillingServiceClient(app)
            boundContext = app
        }
    }

    override fun startSetup() {
        // Sets the flag either way, so a premium SKU that is no longer owned turns isPurchased
        // back to false.
        connected { c -> BillingConfig.setPurchased(c.queryPurchases().contains(BillingConfig.SKU_PREMIUM)) }
    }

    private fun connected(block: (BillingServiceClient) -> Unit) {
        // Binding here gives a client even when init was never called.
        bind(AppContextHolder.getContext())
        val c = client ?: return
        if (c.isReady) {
            block(c)
        } else {
            c.startConnection { ok -> if (ok) block(c) else purchaseListener?.onError() }
        }
    }

    override fun setPurchaseListener(listener: PurchaseListener?) {
        purchaseListener = listener
    }

    override fun launchPurchase(skuId: String, pToken: String?) {
        val activity = activityRef?.get()
        if (activity == null) {
            purchaseListener?.onError()
            return
        }
        // Inside the purchase callback only the premium SKU marks the purchase, while the listener
        // hears every result.
        connected { c ->
            c.launchPurchase(activity, skuId, pToken) { purchased, sku ->
                if (purchased && sku == BillingConfig.SKU_PREMIUM) BillingConfig.setPurchased(true)
                purchaseListener?.onResult(purchased, sku)
            }
        }
    }

    override fun getCurrency(): String =
        querySkuDetails(BillingConfig.SKU_PREMIUM)?.priceCurrencyCode ?: ""

    override fun getPrice(currencySku: String): String = querySkuDetails(currencySku)?.price ?: ""

    override fun getPackageName(): String = AppContextHolder.getContext().packageName

    override fun release() {
        client?.endConnection()
        // With client and context cleared, the next bind builds a new client.
        client = null
        boundContext = null
    }

    override fun querySkuDetails(sku: String): SkuDetailsItem? {
        var details: SkuDetailsItem? = null
        connected { c -> details = c.querySkuDetails(sku) }
        return details
    }

    /** "P1M" -> "month", or "1 month" with [withCount]; an unknown period is returned as it is. */
    override fun getLanguagePeriod(period: String?, withCount: Boolean): String {
        // Example: "P3M" with withCount gives "3" and the month word. "P1Y2M" fails to match and
        // comes back as given, and null comes back as an empty string.
        val match = Regex("P(\\d+)([DWMY])").matchEntire(period ?: "") ?: return period ?: ""
        val unit = AppContextHolder.getContext().getString(
            when (match.groupValues[2]) {
                "D" -> R.string.billing_period_day
                "W" -> R.string.billing_period_week
                "M" -> R.string.billing_period_month
                else -> R.string.billing_period_year
            }
        )
        return if (withCount) "${match.groupValues[1]} $unit" else unit
    }

    companion object {
        @Volatile
        private var instance: BillingManager? = null

        /**
         * Double-checked: the volatile read skips the lock once the instance exists, and the
         * second check inside stops two threads from building two managers.
         */
        @JvmStatic
        fun getInstance(): BillingManager =
            instance ?: synchronized(this) { instance ?: BillingManager().also { instance = it } }

        /** The one purchase state, also read as isPremium and BillingConfig.isPurchased. */
        @JvmStatic
        fun isPurchased(): Boolean = BillingConfig.isPurchased()

        @JvmStatic
        fun isPremium(): Boolean = isPurchased()

        /** Entries into billing are hidden when billing is off or already bought. */
        @JvmStatic
        fun isBillingEntryHidden(): Boolean = !BillingConfig.isBillingEnabled() || isPurchased()

        @JvmStatic
        fun isPaywallEnabled(): Boolean = BillingConfig.isBillingEnabled()
    }
}
