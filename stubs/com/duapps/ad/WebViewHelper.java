// Stand-in for the DU ad network SDK's web view set-up (outside library, not served by any registry): the settings an ad page runs with.
package com.duapps.ad;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class WebViewHelper {

    private WebViewHelper() {
    }

    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }
}
