// Stand-in for the DU ad network SDK's dp maths (outside library, not served by any registry).
package com.duapps.ad;

import android.content.Context;

public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dipToPx(float dip, Context context) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
