// Stand-in for the DU ad network SDK's interstitial listener (outside library, not served by any registry).
package com.duapps.ad;

public interface InterstitialListener {
    void onAdReceive();

    void onAdFail(int error);

    void onAdPresent();

    void onAdDismissed();

    void onAdClicked();
}
