/*
 * Counts whole seconds down from a start value, reporting each value through onTick and the end
 * once through onFinish. start posts a Runnable that decrements the count and reposts itself every
 * 1000 ms on the handler; stop clears the running flag and removes that Runnable. secondsLeft
 * survives a stop, so a later start resumes from it.
 */
package com.facebook.ads.internal.w.b;

import android.os.Handler;

/**
 * Counts down once per second on the given handler and reports each tick and the end to its listener.
 */
public class CountdownTimer {

    private final Listener listener;
    private final Handler handler;
    /**
     * Example: starting with 3 gives onTick 3 at once, then 2, 1 and 0 a second apart, with
     * onFinish right after 0.
     */
    private int secondsLeft;
    private boolean finishReported;

    private boolean running = false;
    private Runnable tick;

    public CountdownTimer(int seconds, Listener listener) {
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one, and the ticks run there.
        this(seconds, listener, new Handler());
    }

    CountdownTimer(int seconds, Listener listener, Handler handler) {
        this.secondsLeft = seconds;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Starts the countdown. Returns false without starting when it is already running or has
     * reached zero.
     */
    public boolean start() {
        // A start request after zero reports the end here if no tick has reported it yet, so the
        // listener always gets one end call.
        if (isFinished() && !finishReported) {
            listener.onFinish();
        }

        // A zero or negative start value therefore reports the end and returns false without
        // posting anything.
        if (isFinished() || isRunning()) {
            return false;
        }
        running = true;
        // Reports the starting value at once; the first decrement comes 1000 ms later.
        listener.onTick(secondsLeft);
        handler.postDelayed(
                tick = new Runnable() {
                    @Override
                    public void run() {
                        // Each tick checks the running flag; stop() also removes the posted Runnable.
                        if (isRunning()) {
                            --secondsLeft;
                            listener.onTick(secondsLeft);
                            // finishReported makes the end report happen only once. Clearing
                            // running here lets the next tick see it stopped and stop posting.
                            if (secondsLeft == 0 && !finishReported) {
                                finishReported = true;
                                listener.onFinish();
                                running = false;
                            }
                            handler.postDelayed(this, 1000);
                        }
                    }
                },
                1000);
        return true;
    }

    /**
     * Returns false if it was not running.
     */
    public boolean stop() {
        if (!isRunning()) {
            return false;
        }
        running = false;
        // tick is always set here, since running only becomes true in start, which assigns it.
        handler.removeCallbacks(tick);
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return secondsLeft <= 0;
    }

    public int getSecondsLeft() {
        return secondsLeft;
    }

    public interface Listener {
        // Called with the seconds left, once at start and on every tick.
        void onTick(int secondsRemaining);

        // Called once the countdown has reached zero.
        void onFinish();
    }
}
