/*
 * Mutable holder for a single boolean value.
 */
package com.torreza.event;

public class ToggleStateEvent {
    public boolean value;
}
