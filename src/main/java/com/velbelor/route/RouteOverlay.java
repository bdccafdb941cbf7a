package com.velbelor.route;

/**
 * A route and the colour to draw it in. The screens draw the line themselves as a map polyline,
 * so this only holds the two.
 */
public class RouteOverlay
{
	private final Route mRoute;
	private final int mColor;

	public RouteOverlay(Route route, int color)
	{
		mRoute = route;
		mColor = color;
	}
}
