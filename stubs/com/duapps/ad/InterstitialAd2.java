// Stand-in for the DU ad network SDK's MRAID interstitial (outside library, not served by any registry): only its listener type is used here.
package com.duapps.ad;

public final class InterstitialAd2 {

    private InterstitialAd2() {
    }

    public interface InterstitialListener2 {
        void onLoaded();

        void onFailed();

        void onShown();

        void onDismissed();

        void onClicked();
    }
}
