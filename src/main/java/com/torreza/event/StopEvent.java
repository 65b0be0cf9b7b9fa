/*
 * Empty marker event; EventFactory always returns the same object.
 */
package com.torreza.event;

public class StopEvent {
}
