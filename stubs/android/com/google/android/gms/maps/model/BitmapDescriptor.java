/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps,
 * not served here): names the image a marker is drawn with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/**
	 * The drawable resource id the descriptor was made from.
	 */
	public int getResourceId() {
		return mResourceId;
	}
}
