// Stand-in for the IronSource mediation SDK's host activity holder (outside library, not served by any registry): remembers the activity the SDK starts its ad screens from.
package com.ironsource.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class B_2 {

    private static WeakReference<Activity> host = new WeakReference<>(null);

    private B_2() {
    }

    public static void w(Activity activity) {
        host = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return host.get();
    }
}
