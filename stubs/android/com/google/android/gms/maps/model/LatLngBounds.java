/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services maps, not
 * served here): the box spanned by a set of points, built with LatLngBounds.Builder.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * The middle of the box. A box whose west edge lies east of its east edge crosses the 180th
	 * meridian, so its middle is taken across that meridian.
	 */
	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (west > east)
			east += 360.0;
		return new LatLng(lat, (west + east) / 2.0);
	}

	public static final class Builder {

		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.POSITIVE_INFINITY;
		private double mEast = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			mWest = Math.min(mWest, point.longitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		/**
		 * @throws IllegalStateException when no point was included
		 */
		public LatLngBounds build() {
			if (mSouth > mNorth)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
