// Stand-in for the DU ad network SDK's interstitial screen (outside library, not served by any registry): shows a plain "Ad" placeholder with a close button.
package com.duapps.ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Takes the ad from InterstitialAd.showing, finishing at once if there is none; it reports
 * onAdPresent once shown, onAdClicked on a placeholder tap, and onAdDismissed in onDestroy,
 * clearing showing only if it is still this ad.
 */
public class InterstitialAdActivity extends Activity {

    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = InterstitialAd.showing;
        if (ad == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        TextView placeholder = new TextView(this);
        placeholder.setText("Ad");
        placeholder.setTextSize(40);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.rgb(255, 224, 130));
        placeholder.setTextColor(Color.rgb(62, 39, 35));
        placeholder.setOnClickListener(v -> {
            InterstitialListener listener = ad.getListener();
            if (listener != null) {
                listener.onAdClicked();
            }
        });
        root.addView(placeholder);
        TextView close = new TextView(this);
        close.setText("Close");
        close.setPadding(32, 32, 32, 32);
        close.setBackgroundColor(Color.DKGRAY);
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        InterstitialListener listener = ad.getListener();
        if (listener != null) {
            listener.onAdPresent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null) {
            if (InterstitialAd.showing == ad) {
                InterstitialAd.showing = null;
            }
            InterstitialListener listener = ad.getListener();
            if (listener != null) {
                listener.onAdDismissed();
            }
        }
    }
}
