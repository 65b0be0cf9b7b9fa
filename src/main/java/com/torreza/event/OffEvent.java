/*
 * Empty marker event; EventFactory hands out one shared instance.
 */
package com.torreza.event;

public class OffEvent {
}
