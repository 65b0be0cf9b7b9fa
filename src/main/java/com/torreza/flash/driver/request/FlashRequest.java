/*
 * Mutable request that FlashController reads again on every phase, so changes made to the object
 * it holds reach the running pattern.
 */
package com.torreza.flash.driver.request;

/**
 * What the torch should do: level 0 steady, 1..3 blink at rising speed, 4 SOS. A non-zero
 * maxLevel (from a LevelEvent) makes level a blink speed out of maxLevel.
 */
public class FlashRequest {
    private int level;
    private int maxLevel;

    /**
     * Leaves level and maxLevel at 0: steady light on the default 1..3 scale.
     */
    public FlashRequest() {
    }

    public FlashRequest(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }
}
