// Stand-in for the IronSource mediation SDK's ad screen (outside library, not served by any registry): shows a plain "Ad" placeholder with a close button and reports opened, shown, clicked and closed.
package com.ironsource.sdk.controller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class ControllerActivity extends Activity {

    private InterstitialListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = IronSource.getInterstitialListener();
        FrameLayout root = new FrameLayout(this);
        TextView placeholder = new TextView(this);
        placeholder.setText("Ad");
        placeholder.setTextSize(40);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.rgb(255, 224, 130));
        placeholder.setTextColor(Color.rgb(62, 39, 35));
        // A click only reports onInterstitialAdClicked and opens nothing, unlike IronSource, which
        // takes the user to the ad's link.
        placeholder.setOnClickListener(view -> {
            if (listener != null) {
                listener.onInterstitialAdClicked();
            }
        });
        root.addView(placeholder);
        TextView close = new TextView(this);
        close.setText("Close");
        close.setPadding(32, 32, 32, 32);
        close.setBackgroundColor(Color.DKGRAY);
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(view -> finish());
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        if (listener != null) {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onInterstitialAdClosed();
        }
    }
}
