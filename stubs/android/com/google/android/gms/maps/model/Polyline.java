/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps, not served
 * here): a line kept by the stand-in GoogleMap with the values of its PolylineOptions.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

	private final List<LatLng> mPoints;
	private final int mColor;
	private final float mWidth;

	public Polyline(PolylineOptions options) {
		mPoints = Collections.unmodifiableList(new ArrayList<LatLng>(options.mPoints));
		mColor = options.mColor;
		mWidth = options.mWidth;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public float getWidth() {
		return mWidth;
	}
}
