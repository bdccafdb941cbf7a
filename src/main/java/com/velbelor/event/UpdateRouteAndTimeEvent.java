package com.velbelor.event;

import com.velbelor.route.Route;

/**
 * Event object carrying an order id and its route.
 */

public class UpdateRouteAndTimeEvent {

    private final String idOrder;
    private final Route route;

    public String getId() {
        return idOrder;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Both values are stored as given, with no null check, and never change.
     */
    public UpdateRouteAndTimeEvent(String id, Route route) {
        idOrder = id;
        this.route = route;
    }
}
