package com.torreza.flash.hardware.state;

/**
 * Snapshot of the torch that FlashController hands to its listener on every change.
 */
public class FlashState {
    /** A usable torch was found (a camera with a flash unit). */
    public boolean on;
    /** The torch is lit now: steady light, or a blink/SOS pattern that has just started. */
    public boolean available;
    /** A blink or SOS pattern runs. */
    public boolean blinking;
    /** 0 no error, 1 no usable torch, 2 the torch could not be opened. */
    public int intensity;
    /** Level of the current request: 0 steady, 1..3 blink, 4 SOS. */
    public int mode;
    /** The current request is running. */
    public boolean active;
}
