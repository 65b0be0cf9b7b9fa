// Stand-in for the billing compat library's product details bean (outside library, not served by any registry): the sku, its price, currency and subscription period.
package com.android.billing.compat.bean;

public class SkuDetailsItem {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final String subscriptionPeriod;

    public SkuDetailsItem(String sku, String price, String priceCurrencyCode, String subscriptionPeriod) {
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /** ISO 8601 period such as "P1M". */
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
