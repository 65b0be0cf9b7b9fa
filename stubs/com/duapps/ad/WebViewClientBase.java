// Stand-in for the DU ad network SDK's web view client base (outside library, not served by any registry).
package com.duapps.ad;

import android.webkit.WebViewClient;

public class WebViewClientBase extends WebViewClient {
}
