/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, not served
 * here): a pin kept by the stand-in GoogleMap with the values of its MarkerOptions and a tag.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	/**
	 * The map a marker belongs to, told when the marker is removed or its info window is shown.
	 */
	public interface Host {
		void remove(Marker marker);

		void showInfoWindow(Marker marker);
	}

	private final Host mHost;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;
	private Object mTag;

	public Marker(Host host, MarkerOptions options) {
		mHost = host;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * The icon given in the options, null for the default pin.
	 */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public void remove() {
		mHost.remove(this);
	}

	public void showInfoWindow() {
		mHost.showInfoWindow(this);
	}
}
