/*
 * Declares the billing operations the app relies on: binding to a context, setup, launching a
 * purchase with a listener, price and SKU lookups, period text and release.
 */
package com.torreza.billing;

import android.content.Context;

import com.android.billing.compat.bean.SkuDetailsItem;

public interface BillingManager2 {

    void bind(Context context);

    void startSetup();

    void setPurchaseListener(PurchaseListener listener);

    void launchPurchase(String skuId, String pToken);

    String getCurrency();

    String getPrice(String currencySku);

    String getPackageName();

    void release();

    SkuDetailsItem querySkuDetails(String sku);

    String getLanguagePeriod(String period, boolean withCount);
}
