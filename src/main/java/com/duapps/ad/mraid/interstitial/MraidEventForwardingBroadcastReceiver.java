/*
 * Forwards interstitial events sent as local broadcasts to a MraidInterstitialListener, matching
 * only broadcasts tagged with this receiver's identifier. The intent filter is a static field
 * built once and shared by all instances, covering the fail, show, dismiss and click actions.
 * onReceive drops intents whose identifier differs, maps each action to one listener call, and on
 * dismiss unregisters itself from LocalBroadcastManager so that no further events are delivered.
 */
package com.duapps.ad.mraid.interstitial;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.duapps.ad.Checks;
import com.duapps.ad.MraidInterstitial;

public class MraidEventForwardingBroadcastReceiver extends MraidBaseBroadcastReceiver {

    private final MraidInterstitial.MraidInterstitialListener listener;

    /**
     * Shared by every instance; it holds the same four actions whatever the identifier.
     */
    private static IntentFilter filter;

    public MraidEventForwardingBroadcastReceiver(final MraidInterstitial.MraidInterstitialListener listener,
                                                 final long broadcastIdentifier) {
        super(broadcastIdentifier);
        this.listener = listener;

        // Builds the shared filter once the first instance is created, before any registration
        // uses it.
        getIntentFilter();
    }

    @Override
    public final IntentFilter getIntentFilter() {
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction("com.duapps.action.interstitial.fail");
            filter.addAction("com.duapps.action.interstitial.show");
            filter.addAction("com.duapps.action.interstitial.dismiss");
            filter.addAction("com.duapps.action.interstitial.click");
        }
        return filter;
    }

    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
        if (listener == null) {
            return;
        }

        Checks.checkNotNullWithMessage(intent, "intent cannot be null");
        final long broadcastIdentifier = intent
                .getLongExtra("broadcastIdentifier", -1L);
        if (broadcastId != broadcastIdentifier) {
            return;
        }
        final String action = intent.getAction();
        if ("com.duapps.action.interstitial.fail".equals(action)) {
            listener.onFailed();
        } else if ("com.duapps.action.interstitial.show".equals(action)) {
            listener.onShown();
        } else if ("com.duapps.action.interstitial.dismiss".equals(action)) {
            listener.onDismissed();
            // Clearing registeredContext after unregistering keeps a repeated dismiss from
            // unregistering a second time.
            if (registeredContext != null) {
                LocalBroadcastManager.getInstance(registeredContext).unregisterReceiver(this);
                registeredContext = null;
            }
        }
        else if ("com.duapps.action.interstitial.click".equals(action)) {
            listener.onClicked();
        }
    }
}
