// Stand-in for the DU ad network SDK's ad web view (outside library, not served by any registry): a WebView that can switch plugins.
package com.duapps.ad;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    public void enablePlugins(boolean enabled) {
        getSettings().setPluginState(enabled ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF);
    }
}
