// Stand-in for the DU ad network SDK's MRAID controller (outside library, not served by any registry): shows an ad page (the preloaded one when there is one) and turns its bridge commands into listener calls.
package com.duapps.ad.mraid.banner.base;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.duapps.ad.AdCallbackHolder;
import com.duapps.ad.AdData;
import com.duapps.ad.AdType;
import com.duapps.ad.AdWebView;
import com.duapps.ad.MraidBridge;
import com.duapps.ad.WebViewHelper;
import com.duapps.ad.WebViewTracker;

import java.io.Closeable;

/**
 * Shows the ad page in a FrameLayout root. loadContent() reuses the web view WebViewTracker kept
 * under the broadcast id, or else loads the HTML into a new configured one; either way onLoaded
 * fires from a task posted to the root. Bridge commands become listener calls. An open fires
 * onClick, starts a VIEW intent, and fires onOpenUrl only if an app took that intent.
 * secondWebView is never set here, and adType, adData and callbackHolder are not read.
 */
public class MraidController {

    public interface MraidListener {
        void onLoaded(View view);

        void onClose();

        void onClick(String clickUrl);

        void onOpenUrl(String clickUrl);
    }

    public interface UseCustomCloseListener {
        void onUseCustomCloseChanged(boolean isOpen);
    }

    public interface PreloadListener {
        void onPreloaded(MraidBridge.MraidWebView webView);
    }

    /** Runs a task once its view is attached; cancel() drops a task still waiting. */
    public static final class ViewStateWaiter {
        private View view;
        private Runnable task;

        void waitFor(View view, Runnable task) {
            cancel();
            this.view = view;
            this.task = task;
            view.post(task);
        }

        public void cancel() {
            if (view != null) {
                view.removeCallbacks(task);
            }
            view = null;
            task = null;
        }
    }

    /** Re-lays the ad out when the device turns; context is set while registered. */
    public class OrientationBroadcastReceiver extends BroadcastReceiver {
        public Context context;

        void register(Context context) {
            this.context = context;
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            rootView.requestLayout();
        }
    }

    public AdCallbackHolder callbackHolder;
    public MraidListener mraidListener;
    public UseCustomCloseListener useCustomCloseListener;
    public final FrameLayout rootView;
    public MraidBridge.MraidWebView mainWebView;
    public MraidBridge.MraidWebView secondWebView;
    public final MraidBridge mainBridge = new MraidBridge();
    public final MraidBridge secondBridge = new MraidBridge();
    public boolean isPaused;
    public final ViewStateWaiter viewStateWaiter = new ViewStateWaiter();
    public final OrientationBroadcastReceiver orientationReceiver = new OrientationBroadcastReceiver();

    private final Context context;

    /** Takes the web views out of the root so they can be destroyed. */
    public final Closeable disposable;

    public MraidController(Context context, AdType adType, AdData adData) {
        this.context = context;
        rootView = new FrameLayout(context);
        disposable = rootView::removeAllViews;
    }

    public void loadContent(Long broadcastIdentifier, String html, PreloadListener preloadListener) {
        AdWebView preloaded = broadcastIdentifier == null ? null : WebViewTracker.take(broadcastIdentifier);
        mainBridge.listener = new BridgeListener();
        if (preloaded instanceof MraidBridge.MraidWebView) {
            mainWebView = (MraidBridge.MraidWebView) preloaded;
            mainBridge.attachView(mainWebView);
            preloadListener.onPreloaded(mainWebView);
            // The page has already loaded, so it is reported once it is on screen.
            viewStateWaiter.waitFor(rootView, this::reportLoaded);
        } else {
            mainWebView = new MraidBridge.MraidWebView(context);
            WebViewHelper.configure(mainWebView);
            mainBridge.attachView(mainWebView);
            mainWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        rootView.addView(mainWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        orientationReceiver.register(context);
    }

    public MraidBridge.MraidWebView getCurrentWebView() {
        return secondWebView != null ? secondWebView : mainWebView;
    }

    public void injectJavaScript(String script) {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    public void pause(boolean isFinishing) {
        isPaused = true;
        for (WebView webView : new WebView[]{mainWebView, secondWebView}) {
            if (webView != null) {
                if (isFinishing) {
                    webView.stopLoading();
                }
                webView.onPause();
            }
        }
    }

    private void reportLoaded() {
        if (mraidListener != null) {
            mraidListener.onLoaded(rootView);
        }
    }

    private final class BridgeListener implements MraidBridge.MraidBridgeListener {
        @Override
        public void onPageLoaded() {
            viewStateWaiter.waitFor(rootView, MraidController.this::reportLoaded);
        }

        @Override
        public void onClose() {
            if (mraidListener != null) {
                mraidListener.onClose();
            }
        }

        @Override
        public void onUseCustomClose(boolean useCustomClose) {
            if (useCustomCloseListener != null) {
                useCustomCloseListener.onUseCustomCloseChanged(useCustomClose);
            }
        }

        @Override
        public void onOpen(String url) {
            if (url == null) {
                return;
            }
            if (mraidListener != null) {
                mraidListener.onClick(url);
            }
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                return;
            }
            if (mraidListener != null) {
                mraidListener.onOpenUrl(url);
            }
        }
    }
}
