// Stand-in for the IronSource mediation SDK's banner listener (outside library, not served by any registry): loaded, load failed and clicked.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Lacks IronSource's screen-presented, screen-dismissed and left-application callbacks.
 */
public interface BannerListener {
    void onBannerAdLoaded();

    void onBannerAdLoadFailed(IronSourceError error);

    void onBannerAdClicked();
}
