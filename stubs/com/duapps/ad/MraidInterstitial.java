// Stand-in for the DU ad network SDK's MRAID interstitial (outside library, not served by any registry): only its listener type is used here.
package com.duapps.ad;

public final class MraidInterstitial {

    private MraidInterstitial() {
    }

    public interface MraidInterstitialListener {
        void onLoaded();

        void onFailed();

        void onShown();

        void onDismissed();

        void onClicked();
    }
}
