/*
 * Other code reads the purchase and feature flags here. setPurchased is internal, so writes to the
 * purchase state stay within the billing module.
 */
package com.torreza.billing

import android.content.Context
import android.content.SharedPreferences
import com.android.absbase.AppContextHolder

/**
 * Billing settings and the purchase state, kept in one prefs file. The purchase state mirrors what
 * the billing service reports as owned; BillingManager.isPurchased/isPremium read the same value.
 */
object BillingConfig {
    /** The premium subscription that the billing screen sells. */
    const val SKU_PREMIUM = "premium_subscription"

    private const val PREFS_NAME = "billing_config"
    private const val KEY_PURCHASED = "purchased"
    private const val KEY_BILLING_ENABLED = "billing_enabled"
    private const val KEY_SPLASH_BILLING_ENABLED = "splash_billing_enabled"

    private fun prefs(): SharedPreferences =
        AppContextHolder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Syncs the purchase state with the billing service, so the checks read current values. */
    @JvmStatic
    fun refresh() {
        // Goes through BillingManager's connection; a failed connection leaves the stored state as
        // it was.
        BillingManager.getInstance().startBilling()
    }

    /**
     * False until a sync or purchase stores true.
     */
    @JvmStatic
    fun isPurchased(): Boolean = prefs().getBoolean(KEY_PURCHASED, false)

    internal fun setPurchased(purchased: Boolean) {
        prefs().edit().putBoolean(KEY_PURCHASED, purchased).apply()
    }

    /**
     * Both billing switches read as on until false is stored.
     */
    @JvmStatic
    fun isBillingEnabled(): Boolean = prefs().getBoolean(KEY_BILLING_ENABLED, true)

    @JvmStatic
    fun isSplashBillingEnabled(): Boolean = prefs().getBoolean(KEY_SPLASH_BILLING_ENABLED, true)
}
