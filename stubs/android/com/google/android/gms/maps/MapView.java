/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Play services maps, not served here):
 * a FrameLayout usable in layouts that owns one stand-in GoogleMap and hands it to
 * OnMapReadyCallback.onMapReady on the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private GoogleMap mMap;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null)
			mMap = new GoogleMap(this);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
