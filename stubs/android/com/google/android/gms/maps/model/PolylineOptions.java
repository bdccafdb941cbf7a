/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps, not
 * served here): the points, colour and width a line is added with.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> mPoints = new ArrayList<LatLng>();
	int mColor = Color.BLACK;
	float mWidth = 10.0f;

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}
}
