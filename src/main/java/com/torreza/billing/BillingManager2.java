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

    String getLanguagePeriod(String pPeriod, boolean pV);

    public static final class Defaults {
        /**
         * Fills in omitted arguments. Bit 2 of the mask v means the boolean was left out, and it
         * becomes false. A non-null obj is refused.
         */
        public static String getLanguagePeriod$default(BillingManager2 billingManager2, String period, boolean zn, int v, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getLanguagePeriod");
            }
            if ((v & 2) != 0) {
                zn = false;
            }
            return billingManager2.getLanguagePeriod(period, zn);
        }
    }
}
