// Stand-in for the DU ad network SDK's interstitial (outside library, not served by any registry): every load is filled with a placeholder that InterstitialAdActivity shows.
package com.duapps.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.duapps.ad.base.DuAdNetwork;

/**
 * Unit id and type are ignored: load() posts onAdReceive whenever DuAdNetwork is initialized, else
 * onAdFail(1000), and show() passes the ad to InterstitialAdActivity through the static showing
 * field.
 */
public class InterstitialAd {

    public enum Type {
        SCREEN
    }

    private static final int ERROR_NOT_INITIALIZED = 1000;

    /** The ad InterstitialAdActivity is showing. */
    static InterstitialAd showing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private InterstitialListener listener;
    private boolean ready;

    public InterstitialAd(Context context, int unitId, Type type) {
        this.context = context.getApplicationContext();
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (!DuAdNetwork.isInitialized()) {
                listener.onAdFail(ERROR_NOT_INITIALIZED);
                return;
            }
            ready = true;
            listener.onAdReceive();
        });
    }

    public boolean isReadyToShow() {
        return ready;
    }

    public void show() {
        if (!ready) {
            throw new IllegalStateException("interstitial not loaded");
        }
        ready = false;
        showing = this;
        context.startActivity(new Intent(context, InterstitialAdActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void destroy() {
        ready = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    InterstitialListener getListener() {
        return listener;
    }
}
