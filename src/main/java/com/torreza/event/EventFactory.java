/*
 * Hands out event objects: stop, start and off events are shared instances, while toggle, level
 * and state events are built fresh on each call.
 */
package com.torreza.event;

import com.torreza.flash.hardware.state.FlashState;

public class EventFactory {
    private static final StopEvent stopEvent = new StopEvent();
    private static final StartEvent startEvent = new StartEvent();
    private static final OffEvent offEvent = new OffEvent();
    private static final FlagEvent flagEvent = new FlagEvent();

    public static StartEvent newStartEvent() {
        return startEvent;
    }

    public static OffEvent newOffEvent() {
        return offEvent;
    }

    public static StopEvent newStopEvent() {
        return stopEvent;
    }

    public static ToggleEvent newToggleEvent(boolean turnOn, int level) {
        return new ToggleEvent(turnOn, level);
    }

    public static LevelEvent newLevelEvent(int current, int max) {
        return new LevelEvent(current, max);
    }

    public static FlashlightStateEvent newStateEvent(FlashState state) {
        return new FlashlightStateEvent(state);
    }

    // Reuses a single shared instance.
    public static FlagEvent newFlagEvent(boolean val) {
        // Overwrites the shared flag, so a FlagEvent kept from an earlier call changes too;
        // newFlagEvent(true) then newFlagEvent(false) leaves both references reading false.
        flagEvent.value = val;
        return flagEvent;
    }
}
