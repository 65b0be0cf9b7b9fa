// Stand-in for the billing compat library's service client (outside library, not served by any registry): connects at once and always answers unpaid; only grantPurchaseForTest records an owned purchase.
package com.android.billing.compat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billing.compat.bean.SkuDetailsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingServiceClient {

    public interface SetupListener {
        void onSetupFinished(boolean connected);
    }

    public interface PurchaseResultListener {
        void onPurchaseResult(boolean purchased, String sku);
    }

    private static final String STORE = "billing_compat_purchases";
    private static final String KEY_OWNED = "owned";

    private final Context context;
    private boolean ready;

    public BillingServiceClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void startConnection(SetupListener listener) {
        ready = true;
        if (listener != null) {
            listener.onSetupFinished(true);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** There is no product catalogue here, so no sku has details. */
    public SkuDetailsItem querySkuDetails(String sku) {
        return null;
    }

    /** The skus the user owns: none, unless a test granted one. */
    public List<String> queryPurchases() {
        if (!ready) {
            return Collections.emptyList();
        }
        return new ArrayList<>(store(context).getStringSet(KEY_OWNED, Collections.<String>emptySet()));
    }

    /** No purchase flow exists here: every purchase ends without a purchase. */
    public void launchPurchase(Activity activity, String sku, String token, PurchaseResultListener listener) {
        if (listener != null) {
            listener.onPurchaseResult(false, sku);
        }
    }

    /** For tests only: records sku as owned, as a completed purchase would. */
    public static void grantPurchaseForTest(Context context, String sku) {
        SharedPreferences prefs = store(context);
        Set<String> owned = new HashSet<>(prefs.getStringSet(KEY_OWNED, Collections.<String>emptySet()));
        owned.add(sku);
        prefs.edit().putStringSet(KEY_OWNED, owned).apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
