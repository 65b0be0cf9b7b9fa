package com.torreza.event;

/**
 * EventFactory.newToggleEvent passes its mode argument in as level.
 */
public class ToggleEvent {
    public final boolean enabled;
    public final int level;

    public ToggleEvent(boolean enabled, int level) {
        this.enabled = enabled;
        this.level = level;
    }
}
