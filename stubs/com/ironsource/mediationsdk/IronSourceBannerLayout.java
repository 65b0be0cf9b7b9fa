// Stand-in for the IronSource mediation SDK's banner view (outside library, not served by any registry): each load fills it with a plain "Ad" placeholder of its size.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.k.w;
import com.ironsource.mediationsdk.logger.B;

public class IronSourceBannerLayout extends FrameLayout {

    private final l size;
    private w listener;

    IronSourceBannerLayout(Activity activity, l size) {
        super(activity);
        this.size = size;
    }

    public void setBannerListener(w listener) {
        this.listener = listener;
    }

    void fill(boolean initialized) {
        if (listener == null) {
            return;
        }
        if (!initialized) {
            listener.w(new B("banner not initialized"));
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
                listener.B();
            }
        });
        addView(placeholder, new LayoutParams((int) (size.widthDp * density), (int) (size.heightDp * density),
                Gravity.CENTER));
        listener.w();
    }
}
