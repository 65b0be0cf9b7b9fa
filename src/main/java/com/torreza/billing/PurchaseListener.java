/*
 * Callback for a purchase: either an error, or a result flag with its SKU.
 */
package com.torreza.billing;

public interface PurchaseListener {
    void onError();

    void onResult(boolean result, String sku);
}
