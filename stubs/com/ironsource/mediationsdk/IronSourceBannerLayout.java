// Stand-in for the IronSource mediation SDK's banner view (outside library, not served by any registry): each load fills it with a plain "Ad" placeholder of its size.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {

    private final ISBannerSize size;
    private BannerListener listener;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    void fill(boolean initialized) {
        // With no listener set, nothing is shown at all, while IronSource still loads the banner
        // without one.
        if (listener == null) {
            return;
        }
        if (!initialized) {
            listener.onBannerAdLoadFailed(new IronSourceError("banner not initialized"));
            return;
        }
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.rgb(255, 224, 130));
        placeholder.setTextColor(Color.rgb(62, 39, 35));
        placeholder.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerAdClicked();
            }
        });
        addView(placeholder, new LayoutParams((int) (size.widthDp * density), (int) (size.heightDp * density),
                Gravity.CENTER));
        listener.onBannerAdLoaded();
    }
}
