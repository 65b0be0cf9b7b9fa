/*
 * Turns FlashlightStateEvents into FlashListener callbacks for a screen, and posts EventBus toggle
 * events that FlashlightControlService acts on. enableService either restarts the service or asks
 * it for its state, and onStateReset posts a StartEvent that the service answers with a
 * FlashlightStateEvent. The flags carry state between calls: the first event after a query reports
 * onFlashError once, the first lit state reports onFlashFirstOn, and flashOn decides whether
 * notifyFlashState may switch the flash.
 */
package com.torreza.flash;

import android.content.Context;

import com.android.absbase.utils.ToastUtils;
import com.torreza.AppApplication;
import com.torreza.R;
import com.torreza.event.EventFactory;
import com.torreza.event.FlashlightStateEvent;
import com.torreza.event.OffEvent;

public class FlashlightStateHandler {
    private Context context;
    private FlashListener listener;
    /**
     * Set by enableService and onStateReset; the next handled event passes its mode to
     * onFlashError and clears it.
     */
    private boolean awaitingFirstState = true;
    /**
     * When true, the first on-only event calls notifyFlashState; the first event with on,
     * available or blinking set clears it.
     */
    private boolean pendingAutoStart;
    private boolean flashOn = false;
    private boolean firstRun = true;

    public FlashlightStateHandler(Context context, FlashListener listener, boolean pendingAutoStart) {
        this.context = context;
        this.listener = listener;
        this.pendingAutoStart = pendingAutoStart;
    }

    public void enableService(boolean forceRestart) {
        // A restart stops and recreates the service; otherwise the first-state flag is re-armed
        // and a state query is sent.
        if (forceRestart) {
            FlashlightControlService.stopService(context);
            FlashlightControlService.startService(context);
        } else {
            awaitingFirstState = true;
            FlashlightControlService.queryFlashState(context);
        }
    }

    public void sendOnEvent(boolean enable, int intensity) {
        org.greenrobot.eventbus.EventBus.getDefault().post(EventFactory.newToggleEvent(true, intensity));
    }

    public void applyState(boolean autoTurnOn, int intensity) {
        firstRun = false;
        notifyFlashState(autoTurnOn, intensity);
    }

    /**
     * Example: with flashOn true, intensity 5 and autoTurnOn true, it posts ToggleEvent(true, 5),
     * which sets a level-5 request in the service, then ToggleEvent(false, 0), which toggles the
     * flash. With flashOn false it only shows the unavailable toast and reports a stop.
     */
    public void notifyFlashState(boolean autoTurnOn, int intensity) {
        if (!flashOn) {
            ToastUtils.Companion.show(context.getString(R.string.flashlight_inavailable_try_other_light_source));
            if (listener != null) {
                flashOn = false;
                AppApplication.getInstance().setFlashOn(false);
                listener.onFlashStopped();
            }
        } else if (intensity > 0 && autoTurnOn) {
            org.greenrobot.eventbus.EventBus.getDefault().post(EventFactory.newToggleEvent(true, intensity));
            org.greenrobot.eventbus.EventBus.getDefault().post(EventFactory.newToggleEvent(false, 0));
        } else {
            org.greenrobot.eventbus.EventBus.getDefault().post(EventFactory.newToggleEvent(false, 0));
        }
    }

    /**
     * Uses the same mapping as the service: on alone counts as stopped, available or blinking as
     * lit, and all false as off. In the on-only branch, event.mode is passed to notifyFlashState
     * as the intensity.
     */
    public void handleStateEvent(FlashlightStateEvent event, boolean isOn) {
        if (event == null || listener == null || context == null) return;
        if (awaitingFirstState) {
            awaitingFirstState = false;
            listener.onFlashError(event.mode);
        }
        if (event.on || event.available || event.blinking) {
            flashOn = true;
            if (event.available || event.blinking) {
                if (firstRun) {
                    listener.onFlashFirstOn();
                    firstRun = false;
                } else {
                    listener.onFlashOn();
                }
                AppApplication.getInstance().setFlashOn(true);
            } else {
                if (pendingAutoStart) {
                    notifyFlashState(isOn, event.mode);
                }
                AppApplication.getInstance().setFlashOn(false);
                listener.onFlashStopped();
            }
            pendingAutoStart = false;
            if (event.blinking) {
                if (event.available) {
                    listener.onFlashBlinkStart();
                } else {
                    listener.onFlashBlinkStop();
                }
            }

            // An intensity of 2 on a lit event shows the open-error toast; any non-zero intensity
            // on an off event shows the unavailable toast.
            if (event.intensity == 2) {
                ToastUtils.Companion.show(context.getApplicationContext(),
                        context.getString(R.string.flashlight_open_error));
            }
        } else {
            flashOn = false;
            AppApplication.getInstance().setFlashOn(false);
            listener.onFlashStopped();
            if (event.intensity != 0) {
                ToastUtils.Companion.show(context, context.getString(R.string.flashlight_inavailable_try_other_light_source));
            }
        }
    }

    public void onStateReset(OffEvent offEvent) {
        // FlashlightControlService.onFlashStateQueryEvent answers the StartEvent, and the first
        // reply handled afterwards reports onFlashError again.
        awaitingFirstState = true;
        org.greenrobot.eventbus.EventBus.getDefault().post(EventFactory.newStartEvent());
    }

    /**
     * Callbacks run from handleStateEvent and notifyFlashState, on whichever thread calls them.
     */
    public static interface FlashListener {
        void onFlashFirstOn();

        void onFlashOn();

        void onFlashStopped();

        void onFlashError(int mode);

        void onFlashBlinkStart();

        void onFlashBlinkStop();

    }
}
