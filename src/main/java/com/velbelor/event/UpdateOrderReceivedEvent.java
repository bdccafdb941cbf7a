package com.velbelor.event;

/**
 * Event object for notifying that an order has been received.
 */
public enum UpdateOrderReceivedEvent {
    /**
     * The only instance; it carries no data, so only its posting matters.
     */
    INSTANCE;
}
