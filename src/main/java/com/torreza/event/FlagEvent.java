/*
 * Mutable boolean holder; EventFactory returns one shared instance of it.
 */
package com.torreza.event;

public class FlagEvent {
    public boolean value;
}
