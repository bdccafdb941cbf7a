/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, not served
 * here): a camera move made by CameraUpdateFactory and applied by the stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng mTarget;
	final LatLngBounds mBounds;
	/** NaN keeps the zoom the map has. */
	final float mZoom;

	CameraUpdate(LatLng target, LatLngBounds bounds, float zoom) {
		mTarget = target;
		mBounds = bounds;
		mZoom = zoom;
	}
}
