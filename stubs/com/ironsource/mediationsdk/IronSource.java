// Stand-in for the IronSource mediation SDK (outside library, not served by any registry): fills every banner and interstitial request with a plain placeholder once init has named the ad unit.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.sdk.B_2;
import com.ironsource.sdk.controller.InterstitialActivity;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public final class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL,
        BANNER
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<AD_UNIT> initialized = EnumSet.noneOf(AD_UNIT.class);
    private static Context appContext;
    private static InterstitialListener interstitialListener;
    private static boolean interstitialReady;

    private IronSource() {
    }

    /**
     * The app key is ignored, where IronSource uses it to start its session; naming a unit here is
     * all that later loads check.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        appContext = activity.getApplicationContext();
        initialized.addAll(Arrays.asList(units));
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placement) {
        if (banner != null) {
            handler.post(() -> banner.fill(initialized.contains(AD_UNIT.BANNER)));
        }
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /** Listener of the interstitial now loading or showing. */
    public static InterstitialListener getInterstitialListener() {
        return interstitialListener;
    }

    /** Whether an interstitial is loaded and not yet shown. */
    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Loads an interstitial. */
    public static void loadInterstitial() {
        handler.post(() -> {
            if (interstitialListener == null) {
                return;
            }
            if (!initialized.contains(AD_UNIT.INTERSTITIAL)) {
                interstitialListener.onInterstitialAdLoadFailed(new IronSourceError("interstitial not initialized"));
                return;
            }
            // Every load succeeds on the next main-loop turn without a network call, unlike
            // IronSource, which requests an ad and can report that none was available.
            interstitialReady = true;
            interstitialListener.onInterstitialAdReady();
        });
    }

    /** Shows the loaded interstitial on the default placement. */
    public static void showInterstitial() {
        showInterstitial(null);
    }

    /** Shows the loaded interstitial on a placement. */
    public static void showInterstitial(String placement) {
        if (!interstitialReady) {
            handler.post(() -> {
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdShowFailed(new IronSourceError("no interstitial to show"));
                }
            });
            return;
        }
        interstitialReady = false;
        Activity host = B_2.getActivity();
        Context context = host != null && !host.isFinishing() ? host : appContext;
        Intent intent = new Intent(context, InterstitialActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
