/*
 * Turns flash state changes into FlashlightStateEvent objects and fans them out: to the owning
 * service when the context is one, to EventBus, and as a package-targeted broadcast when the state
 * differs from the last one sent or an update was requested. start must run before update requests
 * can arrive, and stop unregisters the receiver and drops the context, after which broadcastState
 * does nothing.
 */
package com.torreza.flash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torreza.event.EventFactory;
import com.torreza.event.FlashlightStateEvent;
import com.torreza.flash.hardware.state.FlashState;
import com.torreza.flash.hardware.state.FlashStateListener;

import org.greenrobot.eventbus.EventBus;

public class FlashlightDispatcher implements FlashStateListener {

    private UpdateReceiver updateReceiver;
    /**
     * Set by the ACTION_NEED_UPDATE receiver; while true, every state is broadcast even if
     * repeated, until a request with false or no extra arrives.
     */
    private boolean updateRequested = false;
    private Context context;
    /**
     * Last event actually broadcast, used to suppress repeats.
     */
    private FlashlightStateEvent lastEvent;

    public FlashlightDispatcher(Context context) {
        this.context = context;
    }

    public void start() {
        updateReceiver = new UpdateReceiver();
        registerReceiver();
    }

    @Override
    public void onFlashStateChanged(FlashState state) {
        FlashlightStateEvent evt = EventFactory.newStateEvent(state);

        if (context != null && context instanceof FlashlightControlService) {
            ((FlashlightControlService) context).onFlashlightStateEvent(evt);
        }

        broadcastState(evt, false);
    }

    public void broadcastState(FlashlightStateEvent evt, boolean sendForAllSubscribers) {
        if (context == null) {
            return;
        }

        EventBus.getDefault().post(evt);

        // EventBus gets every event that passes the null check, but the broadcast is skipped when
        // it matches the last one sent, unless forced or an update was requested.
        if (sendForAllSubscribers || !isSameAsLast(evt) || updateRequested) {
            lastEvent = evt;
            Intent intent = new Intent();
            intent.setPackage("flashlight.n");
            intent.setAction("flashlight.n.push.flashlight.state");
            intent.putExtra("EXTRA_FLASH_STATE", evt);
            // The extra is a Parcelable, so the extras need this class loader to rebuild it.
            intent.setExtrasClassLoader(FlashlightStateEvent.class.getClassLoader());
            context.sendBroadcast(intent);
        }
    }

    public void stop() {
        unregisterReceiver();
        // With the context cleared, later broadcastState and registerReceiver calls return early.
        context = null;
    }

    /**
     * Compares blinking, available, intensity and mode; the same reference or a null evt counts as
     * the same, and no previous event counts as different.
     */
    private boolean isSameAsLast(FlashlightStateEvent evt) {
        if (lastEvent == null) {
            return false;
        }

        if (lastEvent != evt) {
            if (evt != null) {
                if (lastEvent.blinking != evt.blinking) {
                    return false;
                }
                if (lastEvent.available != evt.available) {
                    return false;
                }
                if (lastEvent.intensity != evt.intensity) {
                    return false;
                }
                if (lastEvent.mode != evt.mode) {
                    return false;
                }
            }
        }

        return true;
    }

    private void registerReceiver() {
        if (context == null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEED_UPDATE");
        context.registerReceiver(updateReceiver, filter);
    }

    private void unregisterReceiver() {
        if (updateReceiver != null) {
            if (context != null) {
                context.unregisterReceiver(updateReceiver);
            }

            updateReceiver = null;
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_NEED_UPDATE".equals(intent.getAction())) {
                updateRequested = intent.getBooleanExtra("EXTRA_REQUEST_UPDATE", false);
            }
        }
    }
}
