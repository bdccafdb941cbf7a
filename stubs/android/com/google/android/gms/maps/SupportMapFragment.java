/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, not
 * served here): a support Fragment, usable from a layout <fragment class=...>, whose view is a
 * stand-in MapView; getMapAsync hands that view's GoogleMap to onMapReady on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private MapView mMapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMapView == null)
			mMapView = new MapView(inflater.getContext());
		return mMapView;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMapView == null)
			mMapView = new MapView(getActivity());
		mMapView.getMapAsync(callback);
	}
}
