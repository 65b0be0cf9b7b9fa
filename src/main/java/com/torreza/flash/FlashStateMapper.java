/*
 * Maps a torch state event onto a StateCallback.States code; the checks run in order and the first
 * match wins.
 */
package com.torreza.flash;

import com.torreza.event.FlashlightStateEvent;
import com.torreza.state.StateCallback;

/**
 * Maps a torch state event to the StateCallback.States codes the widgets read.
 */
public class FlashStateMapper {
    public static final class Converter {
        /** -1 unknown (null), 1 lit or blinking, 2 ready but dark, 3 failed or no usable torch. */
        public static int convert(FlashlightStateEvent event) {
            StateCallback.States states = StateCallback.States.INSTANCE;
            if (event == null) return states.getUnknown();
            // Lit or blinking wins over errors: an event with blinking set and intensity 2 still
            // maps to enabled.
            if (event.available || event.blinking) return states.getEnabled();
            if (!event.on || event.intensity != 0) return states.getFailed();
            return states.getDisabled();
        }
    }
}
