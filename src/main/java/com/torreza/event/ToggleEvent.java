/*
 * Immutable pair of an on/off flag and an int level.
 */
package com.torreza.event;

/**
 * Made by EventFactory.newToggleEvent.
 */
public class ToggleEvent {
    public final boolean enabled;
    public final int level;

    public ToggleEvent(boolean enabled, int level) {
        this.enabled = enabled;
        this.level = level;
    }
}
