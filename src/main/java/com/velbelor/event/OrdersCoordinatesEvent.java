package com.velbelor.event;

/**
 * Event object for order coordinates.
 */

public enum OrdersCoordinatesEvent {
    /**
     * The only instance; it carries no data, so only its posting matters.
     */
    INSTANCE;
}
