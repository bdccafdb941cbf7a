/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps: a renderer and a
 * client of the Play services app, which no machine here has). It keeps its markers, polylines,
 * camera, my-location flag and listeners in memory and shows a marker's info window inside its
 * MapView. Tests read the pins with getMarkers()/getPolylines() and tap an info window with
 * performInfoWindowClick(Marker).
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2.0f);
	private boolean mMyLocationEnabled;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private View mInfoWindow;

	private final Marker.Host mHost = new Marker.Host() {
		@Override
		public void remove(Marker marker) {
			if (mMarkers.remove(marker))
				hideInfoWindow();
		}

		@Override
		public void showInfoWindow(Marker marker) {
			hideInfoWindow();
			View v = null;
			if (mInfoWindowAdapter != null) {
				v = mInfoWindowAdapter.getInfoWindow(marker);
				if (v == null)
					v = mInfoWindowAdapter.getInfoContents(marker);
			}
			if (v == null && marker.getTitle() != null) {
				TextView text = new TextView(mView.getContext());
				text.setText(marker.getSnippet() == null ? marker.getTitle()
						: marker.getTitle() + "\n" + marker.getSnippet());
				v = text;
			}
			if (v != null) {
				mInfoWindow = v;
				mView.addView(v);
			}
		}
	};

	GoogleMap(MapView view) {
		mView = view;
	}

	/**
	 * @throws SecurityException when turned on without a location permission, as the real map does
	 */
	public void setMyLocationEnabled(boolean enabled) {
		Context context = mView.getContext();
		if (enabled
				&& context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
				&& context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/**
	 * Nothing is drawn, so every type looks alike.
	 */
	public void setMapType(int type) {
	}

	/**
	 * There are no tiles to load: the callback runs on the main thread once the current work is done.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mHost, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options);
		mPolylines.add(line);
		return line;
	}

	/**
	 * Removes every marker and polyline; the camera stays.
	 */
	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		hideInfoWindow();
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.mBounds != null ? update.mBounds.getCenter() : update.mTarget;
		float zoom = Float.isNaN(update.mZoom) ? mCamera.zoom : update.mZoom;
		mCamera = new CameraPosition(target, zoom);
	}

	/**
	 * Without a renderer the animation ends at once.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/**
	 * The markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(mPolylines));
	}

	/**
	 * A tap on the marker's info window: the registered listener gets it. Returns false when
	 * the marker is not on this map or no listener is set.
	 */
	public boolean performInfoWindowClick(Marker marker) {
		if (mInfoWindowClickListener == null || !mMarkers.contains(marker))
			return false;
		mInfoWindowClickListener.onInfoWindowClick(marker);
		return true;
	}

	private void hideInfoWindow() {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow);
			mInfoWindow = null;
		}
	}
}
