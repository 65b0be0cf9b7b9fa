// Stand-in for the DU ad network SDK's MRAID bridge (outside library, not served by any registry): routes an ad page's load and its mraid: commands (close, useCustomClose, open) to a listener.
package com.duapps.ad;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

public class MraidBridge {

    public interface MraidBridgeListener {
        void onPageLoaded();

        void onClose();

        void onUseCustomClose(boolean useCustomClose);

        void onOpen(String url);
    }

    public static class MraidWebView extends AdWebView {
        public MraidWebView(Context context) {
            super(context);
        }
    }

    public MraidBridgeListener listener;

    public void attachView(MraidWebView webView) {
        webView.setWebViewClient(new WebViewClientBase() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handle(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageLoaded();
                }
            }
        });
    }

    /** An mraid: URL is a command; any other URL the page navigates to is an open request. */
    void handle(String url) {
        if (listener == null || url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (!"mraid".equalsIgnoreCase(uri.getScheme())) {
            listener.onOpen(url);
            return;
        }
        String command = uri.getHost();
        if ("close".equalsIgnoreCase(command)) {
            listener.onClose();
        } else if ("useCustomClose".equalsIgnoreCase(command)) {
            listener.onUseCustomClose("true".equals(uri.getQueryParameter("shouldUseCustomClose")));
        } else if ("open".equalsIgnoreCase(command)) {
            listener.onOpen(uri.getQueryParameter("url"));
        }
    }
}
