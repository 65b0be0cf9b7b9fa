/*
 * Runs the torch for the current FlashRequest, with running, step and lastState as shared state.
 * start lights the torch and, for a blinking level, posts the pattern Runnable; each runPattern
 * flips the torch by step parity and reposts itself with that phase's length. setRequest, turnOff
 * and release cancel that post first. notifyState hands the listener a FlashState from getState
 * when it changed or carries an error.
 */
package com.torreza.flash.presenter;

import android.os.Handler;
import android.os.Looper;

import com.torreza.flash.driver.FlashDriver;
import com.torreza.flash.driver.request.FlashRequest;
import com.torreza.flash.hardware.state.FlashState;
import com.torreza.flash.hardware.state.FlashStateListener;

/**
 * Runs the current FlashRequest on the torch: level 0 steady, 1..3 blink at rising speed, 4 SOS.
 * Patterns are timed by a Handler on the main looper. The listener hears every state change
 * (on/off, level, error), not every blink phase.
 */
public class FlashController {
    /**
     * One SOS unit in ms: a dot lights for 200 ms and the 7-unit pause lasts 1400 ms.
     */
    private static final long SOS_UNIT = 200L;
    // Lit/dark lengths in units: S (. . .), O (- - -), S, then the pause before repeating.
    private static final int[] SOS = {1, 1, 1, 1, 1, 3, 3, 1, 3, 1, 3, 3, 1, 1, 1, 1, 1, 7};

    private final FlashDriver driver;
    private final FlashStateListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FlashRequest request = new FlashRequest();
    private boolean running;
    private int step;
    private FlashState lastState;
    private final Runnable pattern = new Runnable() {
        @Override
        public void run() {
            runPattern();
        }
    };

    public FlashController(FlashDriver driver, FlashStateListener listener) {
        this.driver = driver;
        this.listener = listener;
    }

    /** Reports the first state, which tells whether a usable torch was found. */
    public void initialize() {
        // lastState is still null here, so this first report is never dropped.
        notifyState(0);
    }

    public FlashState getState() {
        FlashState state = new FlashState();
        state.on = driver.hasFlash();
        state.available = running;
        state.blinking = running && request.getLevel() > 0;
        state.mode = request.getLevel();
        state.active = running;
        return state;
    }

    public FlashRequest getRequest() {
        return request;
    }

    /** null stands for the default steady request. A running torch switches to the new pattern. */
    public void setRequest(FlashRequest newRequest) {
        request = newRequest == null ? new FlashRequest() : newRequest;
        int error = 0;
        if (running) {
            // The old pattern is cancelled before start posts the new one; otherwise two chains
            // would flip the torch.
            handler.removeCallbacks(pattern);
            error = start();
            running = error == 0;
        }
        notifyState(error);
    }

    public void toggle() {
        if (running) {
            turnOff();
            return;
        }
        int error = start();
        running = error == 0;
        notifyState(error);
    }

    public void turnOff() {
        handler.removeCallbacks(pattern);
        running = false;
        driver.setTorch(false);
        notifyState(0);
    }

    public boolean isOn() {
        return running;
    }

    public int getLevel() {
        return request.getLevel();
    }

    /**
     * The main screen holds the camera while it shows. The torch API opens no camera device, so
     * there is nothing to hold or release here, and the torch stays usable.
     */
    public void setCameraHold(boolean hold) {
    }

    /**
     * Unlike turnOff, tells the listener nothing and only touches the torch when it was running.
     */
    public void release() {
        handler.removeCallbacks(pattern);
        if (running) driver.setTorch(false);
        running = false;
    }

    /** Lights the torch for the current request; returns the driver's error code. */
    private int start() {
        int error = driver.setTorch(true);
        if (error == 0 && request.getLevel() > 0) {
            // Phase 0 is the lit phase start has just begun, so the first posted run handles phase
            // 1, which is dark.
            step = 1;
            handler.postDelayed(pattern, phaseLength(0));
        }
        return error;
    }

    private void runPattern() {
        if (!running) return;
        // Even steps light the torch and odd ones darken it; at level 2 on the default scale each
        // phase lasts 350 ms.
        int error = driver.setTorch(step % 2 == 0);
        if (error != 0) {
            // A failed switch ends the pattern: nothing is reposted and the error goes to the
            // listener.
            running = false;
            notifyState(error);
            return;
        }
        handler.postDelayed(pattern, phaseLength(step));
        step++;
    }

    private boolean isSos() {
        // A non-zero maxLevel turns SOS off, so level 4 out of 10 blinks instead.
        return request.getMaxLevel() == 0 && request.getLevel() >= 4;
    }

    /** SOS follows its table; blinking runs from 600 ms at level 1 to 100 ms at the top level. */
    private long phaseLength(int phase) {
        // The table has an even length, so wrapping with phase % 18 keeps lit phases on even
        // indexes.
        if (isSos()) return SOS[phase % SOS.length] * SOS_UNIT;
        int max = request.getMaxLevel() > 0 ? request.getMaxLevel() : 3;
        int level = Math.max(1, Math.min(request.getLevel(), max));
        // Linear from 600 ms down to 100 ms; with maxLevel 10 and level 4 this is 600 - 1500/9 =
        // 434 ms after integer division.
        return 600L - 500L * (level - 1) / Math.max(1, max - 1);
    }

    /** Tells the listener when the state differs from the last one told, and on every error. */
    private void notifyState(int error) {
        FlashState state = getState();
        state.intensity = error;
        // intensity is not compared, so an error always passes through error != 0, while a clean
        // state equal to the last one is dropped.
        if (error == 0 && lastState != null && lastState.on == state.on && lastState.available == state.available
                && lastState.blinking == state.blinking && lastState.mode == state.mode && lastState.active == state.active) {
            return;
        }
        lastState = state;
        if (listener != null) listener.onFlashStateChanged(state);
    }
}
