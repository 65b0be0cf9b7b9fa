// Stand-in for the DU ad network SDK's preloaded web view store (outside library, not served by any registry): keeps a preloaded web view under its broadcast id until its ad screen takes it.
package com.duapps.ad;

import java.util.HashMap;
import java.util.Map;

public final class WebViewTracker {

    private static final Map<Long, AdWebView> views = new HashMap<>();

    private WebViewTracker() {
    }

    public static void track(long broadcastIdentifier, AdRequest request, AdWebView webView) {
        views.put(broadcastIdentifier, webView);
    }

    /** The web view preloaded under the id, removed from the store; null when there is none. */
    public static AdWebView take(long broadcastIdentifier) {
        return views.remove(broadcastIdentifier);
    }
}
