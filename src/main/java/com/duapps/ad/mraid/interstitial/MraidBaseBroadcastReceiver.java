/*
 * Subclasses name the actions they accept through getIntentFilter, and register subscribes them on
 * the in-process LocalBroadcastManager. broadcastAction sends an action with an id attached, so
 * each receiver can match events to its own screen's broadcastId.
 */
package com.duapps.ad.mraid.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A local receiver for the events of one ad screen, which tags each event with its broadcast id.
 */
public abstract class MraidBaseBroadcastReceiver extends BroadcastReceiver {

    protected final long broadcastId;

    /** The context this receiver was registered with; null when it is not registered. */
    protected Context registeredContext;

    public MraidBaseBroadcastReceiver(final long broadcastId) {
        this.broadcastId = broadcastId;
    }

    public abstract IntentFilter getIntentFilter();

    public void register(final Context context) {
        registeredContext = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(this, getIntentFilter());
    }

    /**
     * Needs no receiver instance; the intent goes only to receivers registered with
     * LocalBroadcastManager in this process, never to other apps.
     */
    public static void broadcastAction(final Context context, final long broadcastIdentifier,
                                       final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("broadcastIdentifier", broadcastIdentifier);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
