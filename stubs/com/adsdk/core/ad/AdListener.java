// Stand-in for the ad SDK's listener (outside library, not served by any registry): an ad's events, each with an empty default.
package com.adsdk.core.ad;

import com.adsdk.core.ad.model.AdObject;

public interface AdListener {
    default void onAdLoaded(AdObject obj) {
    }

    default void onAdFailed(String err) {
    }

    default void onAdShown(AdObject obj) {
    }

    default void onAdClicked(AdObject obj) {
    }

    default void onAdClosed(AdObject obj) {
    }
}
