/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps, not
 * served here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, null, zoom);
	}

	/**
	 * Centres the camera on the box. The padding (pixels on every side) only matters to a
	 * renderer, which this stand-in has not, so the zoom is left as it is.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, Float.NaN);
	}
}
