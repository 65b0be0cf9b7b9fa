/*
 * Immutable pair of a current level and its maximum.
 */
package com.torreza.event;

public class LevelEvent {
    public final int current;
    public final int max;

    public LevelEvent(int current, int max) {
        this.current = current;
        this.max = max;
    }
}
