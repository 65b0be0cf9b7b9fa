/*
 * Immutable holder of one state code set at construction.
 */
package com.torreza.state;

/**
 * A state handed to StateCallback.apply: one of the StateCallback.States codes.
 */
public class State {
    public final int code;

    public State(int code) {
        this.code = code;
    }
}
