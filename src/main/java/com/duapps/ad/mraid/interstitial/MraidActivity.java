/*
 * Shows an MRAID interstitial in two phases that share static state. loadHtml first loads the html
 * in a detached web view, records the context, ad data and listener in static fields and posts a
 * timeout message; the web view client callbacks then report the load outcome and notify the
 * listener, with launched, loadFailed and timeoutFired choosing which report is sent. launch sets
 * launched and starts the activity with the html, broadcast id and ad data as extras.
 * createContentView builds an MraidController from that html and wires close, click and
 * custom-close callbacks to tracking and local broadcasts, while pause, resume and destroy drive
 * the controller's web views; onDestroy resets launched for the next load.
 */
package com.duapps.ad.mraid.interstitial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.duapps.ad.AdCallbackHolder;
import com.duapps.ad.AdData;
import com.duapps.ad.AdRequest;
import com.duapps.ad.AdTracker;
import com.duapps.ad.AdType;
import com.duapps.ad.AdWebView;
import com.duapps.ad.BaseAdActivity;
import com.duapps.ad.Checks;
import com.duapps.ad.MraidBridge;
import com.duapps.ad.DeviceInfo;
import com.duapps.ad.Disposer;
import com.duapps.ad.MraidInterstitial;
import com.duapps.ad.LifecycleEvent;
import com.duapps.ad.SdkUtil;
import com.duapps.ad.WebViewClientBase;
import com.duapps.ad.WebViewHelper;
import com.duapps.ad.WebViewTracker;
import com.duapps.ad.mraid.banner.base.MraidController;

public class MraidActivity extends BaseAdActivity {

    private MraidController mraidController;
    private AdCallbackHolder adSource;
    /**
     * Static so the preload callbacks, the timeout handler and the later activity instance all
     * reach the same context and ad data; each loadHtml call replaces them.
     */
    static Context appContext;
    static AdData adData;
    private static MraidInterstitial.MraidInterstitialListener interstitialListener;

    /**
     * Handles the single load-timeout message (what 0, obj the AdData) posted by loadHtml;
     * onPageFinished and onDestroy remove it before it fires.
     */
    static Handler timeoutHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            int what = msg.what;
            AdData data = (AdData) msg.obj;
            switch (what) {
                case 0:
                    timeoutFired = true;

                    // Without a context or ad data the timeout is reported with fixed placeholder
                    // values in place of the ad's identifiers.
                    if (appContext == null || data == null) {
                        // 数据错误
                        AdTracker.reportLoadTimeout(appContext, -7, "-7", -7, "-7");
                        interstitialListener.onFailed();

                    } else {
                        // The load-finished flag is set by a failover, a received error or the
                        // controller's onLoaded, so a load that already ended does not raise a
                        // second failure.
                        if (!SdkUtil.isLoadFinished(appContext)) {
                            // webView 超时
                            AdTracker.reportLoadTimeout(appContext, data.sourceId, data.adKey, data.adId, data.logId);
                            interstitialListener.onFailed();
                        }
                    }

                    break;
            }
        }

    };
    private static boolean mraidPending = false;

    static long loadStartTime = 0;
    private static long loadTimeStamp = 0;
    public static boolean launched = false;
    public static boolean loadFailed = false;

    public static boolean timeoutFired = false;

    /**
     * Prepares a web view with the given html and starts loading it before the activity is shown.
     */
    @SuppressWarnings("deprecation")
    public static void loadHtml(final AdRequest request,
                                final Context context,
                                final MraidInterstitial.MraidInterstitialListener listener,
                                String html,
                                Long broadcastIdentifier,
                                AdData data) {

        Checks.checkNotNull(request);
        Checks.checkNotNull(context);
        Checks.checkNotNull(listener);
        Checks.checkNotNull(broadcastIdentifier);
        // Cleared before posting a new timeout so flags from a previous ad do not affect this
        // load's reports.
        timeoutFired = false;
        final AdWebView prepareWebView = new MraidBridge.MraidWebView(context);
        appContext = context;
        adData = data;
        interstitialListener = listener;
        Checks.checkNotNull(request);
        Checks.checkNotNull(listener);
        Checks.checkNotNull(prepareWebView);
        Checks.checkNotNull(broadcastIdentifier);
        prepareWebView.enablePlugins(false);
        prepareWebView.getSettings().setJavaScriptEnabled(true);
        prepareWebView.getSettings().setDomStorageEnabled(true);
        prepareWebView.getSettings().setAppCacheEnabled(true);
        prepareWebView.getSettings().setAppCachePath(prepareWebView.getContext().getCacheDir().getAbsolutePath());

        prepareWebView.setWebViewClient(new WebViewClientBase() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadFailed = false;
                if ("http://www.adnetwork.example/jstag/failover.html".equals(url)) {
                    // After launch the failover page is only tracked; before launch it ends the
                    // load as failure code 1001 and marks it finished so the pending timeout does
                    // not report again.
                    if (launched) {
                        if (adData != null && appContext != null) {

                            AdTracker.reportFailover(appContext, adData.sourceId, adData.adKey, adData.adId, url,
                                    adData.logId);
                        }
                    } else {
                        if (adData != null && appContext != null){
                            AdTracker.reportLoadResult(appContext, adData.sourceId, 1001, System.currentTimeMillis() - loadStartTime, adData.adKey, adData.adId, url,
                                    adData.logId);
                        }
                        if (appContext != null) {
                            SdkUtil.setLoadFinished(appContext, true);
                        }
                        listener.onFailed();
                        loadFailed = true;
                    }
                }
                // Clearing the flag here keeps a later onPageFinished from taking the late-success
                // branch that applies after a timeout.
                timeoutFired = false;
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                // Removes the pending timeout so it cannot fire after the page has finished.
                timeoutHandler.removeCallbacksAndMessages(null);


                // The normal success report goes out only for a preload that neither failed over
                // nor timed out.
                if (adData != null && appContext != null && !loadFailed && !timeoutFired && !launched) {
                    AdTracker.reportLoadResult(appContext, adData.sourceId, 200, System.currentTimeMillis() - loadStartTime, adData.adKey, adData.adId, url,
                            adData.logId);
                }

                // A page that finishes after the timeout fired, still before launch, is reported
                // as a late success with the full elapsed time.
                if (!launched && timeoutFired && adData != null){
                    AdTracker.reportLoadResult(appContext, adData.sourceId, 200, System.currentTimeMillis() - loadStartTime, adData.adKey, adData.adId, url,
                            adData.logId);
                }

                // onLoaded is called on every page finish, whatever the flags above say.
                listener.onLoaded();

                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (adData != null && appContext != null) {
                    // The error code is reported as the result, with description and failing URL
                    // joined by a comma.
                    AdTracker.reportLoadResult(appContext, adData.sourceId, errorCode, System.currentTimeMillis() - loadStartTime, adData.adKey, adData.adId,
                            description + "," + failingUrl, adData.logId);
                }
                if (appContext != null) {
                    // Marking the load finished stops the timeout handler from calling onFailed a
                    // second time.
                    SdkUtil.setLoadFinished(appContext, true);
                }
                listener.onFailed();
            }
        });
        boolean isTest = false;
        if (DeviceInfo.debugMode) {
            isTest = true;
        } else {
            if (html.contains("idfa=00000000-0000")) {
                isTest = true;
            }
        }

        // Reset before loading so the timeout handler treats this load as unfinished until a
        // callback marks it; loadStartTime is the base for every elapsed time reported above.
        SdkUtil.setLoadFinished(appContext, false);
        loadStartTime = System.currentTimeMillis();
        WebViewHelper.configure(prepareWebView);
        prepareWebView.loadDataWithBaseURL("fgh://fgh/",
                html, "text/html", "UTF-8", null);
        Message message = Message.obtain();
        message.what = 0;
        message.obj = data;
        // Removing earlier messages first keeps at most one timeout pending, so a previous ad's
        // timeout cannot fail this load.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, SdkUtil.getLoadTimeout(appContext));
        WebViewTracker.track(broadcastIdentifier, request, prepareWebView);
    }

    /**
     * Passes the html data into the pending activity
     * and launches it.
     */
    public static void launch(final Context context,
                              final String htmlData,
                              final long broadcastIdentifier) {
        // Set before the activity starts so web view callbacks from here on are treated as
        // post-launch, for example a failover is tracked rather than failing the load.
        launched = true;
        final Intent launchMraidActivityIntent = new Intent(context, MraidActivity.class);
        launchMraidActivityIntent.putExtra("Html-Response-Body", htmlData);
        launchMraidActivityIntent.putExtra("broadcastIdentifier", broadcastIdentifier);
        // Passes the ad data stored by the last loadHtml call.
        launchMraidActivityIntent.putExtra("mAdData", adData);
        launchMraidActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (adData != null && appContext != null) {
                AdTracker.reportLaunch(appContext, adData.sourceId, adData.adKey, adData.adId,
                        adData.logId);
            }
            context.startActivity(launchMraidActivityIntent);
        } catch (final ActivityNotFoundException e) {
            return;
        }
    }

    @Override
    public final View createContentView() {
        // The html arrives through the intent extra set by launch.
        String htmlData = getIntent().getStringExtra("Html-Response-Body");
        DeviceInfo deviceInfo = DeviceInfo.getInstance(this);
        boolean hasAdvertisingIdKeyword = false;
        if (!TextUtils.isEmpty(htmlData)) {
            for (int i = 0; i < deviceInfo.advertisingIdKeywords.length; i++) {
                String label = deviceInfo.advertisingIdKeywords[i];
                if (htmlData.contains(label)) {
                    hasAdvertisingIdKeyword = true;
                    break;
                }
            }
        }

        // The [ADVERTISING_ID] placeholder is replaced only when the html also contains one of the
        // device's advertising-id keywords; a null html skips this because TextUtils.isEmpty is
        // true.
        if (hasAdvertisingIdKeyword) {
            if (htmlData.contains("[ADVERTISING_ID]")) {
                htmlData = htmlData.replace("[ADVERTISING_ID]", deviceInfo.advertisingId);
            }
        }
        // Without html the activity closes and returns an empty view so the caller still gets a
        // non-null content view.
        if (htmlData == null) {
            finish();
            return new View(this);
        }
        mraidController = new MraidController(this, AdType.INTERSTITIAL, adData);
        mraidController.callbackHolder = adSource;
        mraidController.mraidListener = new MraidController.MraidListener() {
            @Override
            public void onLoaded(final View view) {
                // Marks the load finished so a still-pending timeout does not report a failure
                // once the ad is on screen.
                SdkUtil.setLoadFinished(MraidActivity.this, true);
                mraidController.injectJavaScript(LifecycleEvent.WEB_VIEW_DID_APPEAR.script);
            }

            @Override
            public void onClose() {
                // The page is told it is closing before finish tears down the web views in
                // onDestroy.
                mraidController.injectJavaScript(LifecycleEvent.WEB_VIEW_DID_CLOSE.script);
                finish();
            }

            @Override
            public void onClick(String clickUrl) {

                if (adData != null && appContext != null) {
                    AdTracker.reportClick(appContext, adData.sourceId, adData.adKey, adData.adId,
                            clickUrl, adData.logId);
                    // The click broadcast is sent only when ad data and context exist, inside the
                    // same check as the click report.
                    if (broadcastIdentifier != null) {
                        MraidBaseBroadcastReceiver.broadcastAction(MraidActivity.this,
                                broadcastIdentifier, "com.duapps.action.interstitial.click");

                    }
                }

            }

            @Override
            public void onOpenUrl(String clickUrl) {
                if (adData != null && appContext != null) {
                    AdTracker.reportOpenUrl(appContext, adData.sourceId, adData.adKey, adData.adId,
                            clickUrl, adData.logId);
                }
            }
        };
        mraidController.useCustomCloseListener = new MraidController.UseCustomCloseListener() {
            @Override
            public void onUseCustomCloseChanged(boolean isOpen) {
                // When the ad asks for a custom close the built-in button is hidden;
                // MraidCloseableLayout keeps accepting taps on that area while its
                // closeAlwaysInteractable flag is true.
                if (isOpen) {
                    if (closeableLayout != null) {
                        closeableLayout.setCloseVisible(false);
                    }
                } else {
                    if (closeableLayout != null) {
                        closeableLayout.setCloseVisible(true);
                    }
                }
            }
        };
        // The preload listener is empty because the html is handed over directly here.
        mraidController.loadContent(broadcastIdentifier, htmlData,
                new MraidController.PreloadListener() {
                    @Override
                    public void onPreloaded(final MraidBridge.MraidWebView webView) {
                        // Do nothing. The html data has already been loaded.
                    }
                }
        );

        return mraidController.rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Announces the show to the forwarding receiver registered for this broadcast id.
        if (broadcastIdentifier != null) {
            MraidBaseBroadcastReceiver.broadcastAction(MraidActivity.this,
                    broadcastIdentifier, "com.duapps.action.interstitial.show");
        }
        // Hardware acceleration is forced on for this window, in which the web view renders.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    protected void onPause() {
        if (mraidController != null) {
            // isFinishing tells the controller whether this pause is part of closing.
            mraidController.pause(this.isFinishing());
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mraidController != null) {
            MraidController controller = mraidController;
            // Clears the paused flag that onDestroy checks before pausing again.
            controller.isPaused = false;
            if (controller.mainWebView != null) {
                controller.mainWebView.onResume();
            }
            if (controller.secondWebView != null) {
                controller.secondWebView.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (adData != null && appContext != null) {
            AdTracker.reportDismiss(appContext, adData.sourceId, adData.adKey, adData.adId,
                    adData.logId);
        }
        if (mraidController != null) {
            MraidController controller = mraidController;
            // Teardown order: cancel pending view-state work, unregister the orientation receiver,
            // pause, dispose, then detach bridge listeners before destroying each web view so no
            // callback reaches a destroyed view.
            controller.viewStateWaiter.cancel();
            try {
                MraidController.OrientationBroadcastReceiver receiver = controller.orientationReceiver;
                if (receiver.context != null) {
                    receiver.context.unregisterReceiver(receiver);
                    receiver.context = null;
                }
            } catch (IllegalArgumentException e) {
                // Only the "Receiver not registered" error is tolerated; any other
                // IllegalArgumentException is rethrown.
                if (!e.getMessage().contains("Receiver not registered")) {
                    throw e;
                }
            }
            // Avoids a second pause when onPause already ran.
            if (!controller.isPaused) {
                controller.pause(true);
            }
            Disposer.dispose(controller.disposable);
            controller.mainBridge.listener = null;
            if (controller.mainWebView != null) {
                controller.mainWebView.destroy();
                controller.mainWebView = null;
            }
            controller.secondBridge.listener = null;
            if (controller.secondWebView != null) {
                controller.secondWebView.destroy();
                controller.secondWebView = null;
            }
        }
        if (broadcastIdentifier != null) {
            MraidBaseBroadcastReceiver.broadcastAction(MraidActivity.this,
                    broadcastIdentifier, "com.duapps.action.interstitial.dismiss");
        }
        // Drops any pending timeout so it cannot fire after the activity is gone.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        // Resetting launched lets the next loadHtml's callbacks treat the new load as a preload.
        launched = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        MraidBridge.MraidWebView webview = mraidController.getCurrentWebView();

        // Back first walks the web view's history; only when nothing is left does the key reach
        // the lock check.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview != null && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        if (webview != null && adData != null) {
            // a positive lock value keeps the back key from closing the ad
            if (adData.backKeyLock > 0) {
                // Returning false without calling super keeps the base activity from seeing the
                // key at all, for every key code and not only back.
                return false;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
