package com.facebook.ads.internal.w.b;

import android.os.Handler;

/**
 * Counts down once per second on the given handler and reports each tick and the end to its listener.
 */
public class e {

    private final a b;
    private final Handler a;
    private int c;
    private boolean e;

    private boolean d = false;
    private Runnable f;

    public e(int seconds, a listener) {
        this(seconds, listener, new Handler());
    }

    e(int seconds, a listener, Handler handler) {
        this.c = seconds;
        this.b = listener;
        this.a = handler;
    }

    /**
     * Starts the countdown. Returns false without starting when it is already running or has
     * reached zero.
     */
    public boolean a() {
        // A start request after zero reports the end here if no tick has reported it yet, so the
        // listener always gets one end call.
        if (d() && !e) {
            b.a();
        }

        if (d() || c()) {
            return false;
        }
        d = true;
        // Reports the starting value at once; the first decrement comes 1000 ms later.
        b.a(c);
        a.postDelayed(
                f = new Runnable() {
                    @Override
                    public void run() {
                        // Each tick checks the running flag; b() also removes the posted Runnable.
                        if (c()) {
                            --c;
                            b.a(c);
                            // e makes the end report happen only once. Clearing d here lets the
                            // next tick see it stopped and stop posting.
                            if (c == 0 && !e) {
                                e = true;
                                b.a();
                                d = false;
                            }
                            a.postDelayed(this, 1000);
                        }
                    }
                },
                1000);
        return true;
    }

    /**
     * Returns false if it was not running.
     */
    public boolean b() {
        if (!c()) {
            return false;
        }
        d = false;
        a.removeCallbacks(f);
        return true;
    }

    public boolean c() {
        return d;
    }

    public boolean d() {
        return c <= 0;
    }

    public int e() {
        return c;
    }

    public interface a {
        // Called with the seconds left, once at start and on every tick.
        void a(int secondsRemaining);

        // Called once the countdown has reached zero.
        void a();
    }
}
