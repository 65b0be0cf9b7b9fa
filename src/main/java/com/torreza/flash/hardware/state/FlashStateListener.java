/*
 * FlashController calls this with a fresh FlashState for each reported change.
 */
package com.torreza.flash.hardware.state;

public interface FlashStateListener {
    void onFlashStateChanged(FlashState state);
}
