/*
 * Shows the shared merchant rows as pins on a MapView, along with the user's own location, and
 * opens MerchantDetails from a pin's info window. This fragment forwards its lifecycle calls to
 * the MapView, and the GoogleMap arrives asynchronously in onMapReady. UpdateMap always stores the
 * rows but draws only once the map exists. Rows given earlier are drawn from onMapReady or the
 * next onResume. After drawing, the camera is fitted on the next layout pass to all pins plus the
 * current location.
 */
package com.velbelor.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbelor.MerchantDetails;
import com.velbelor.R;
import com.velbelor.locations.CurrentLocation;

import java.util.ArrayList;

public class frgMerchant_Near_Map extends Fragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap map;
    /**
     * Same row layout as the parent's result: entry 1 is the name, 3 the address, 5 and 6 the
     * latitude and longitude as text.
     */
    private ArrayList<ArrayList<String>> mData = new ArrayList<>();
    /**
     * Rebuilt from scratch on each camera fit, so points from an older result never widen the
     * view.
     */
    LatLngBounds.Builder bounds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.merchant_near_map, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Merchant_Near_Map", "onResume");
        // The map view follows the fragment: resumed here, paused in onPause.
        mapView.onResume();
        // Redraws the stored rows; this does nothing until onMapReady has set map.
        if (mData != null)
            UpdateMap(mData);

        if (map != null) {
            try {
                // Throws SecurityException when location permission is not granted; the user is
                // then told in a dialog and the map works without the location dot.
                map.setMyLocationEnabled(true);
            }
            catch (SecurityException e1){
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getResources().getString(R.string.error));
                dialog.setMessage(getResources().getString(R.string.gps_unavailable_msg2));

                dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Merchant_Near_Map", "onPause");
        mapView.onPause();
        try {
            // The location layer is switched off while paused and switched back on in onResume.
            if (map != null) map.setMyLocationEnabled(false);
        }
        catch (SecurityException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to this fragment's view, so it is destroyed with the view rather
        // than with the fragment.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // The map is delivered later to onMapReady on this fragment; until then map stays null.
        mapView.getMapAsync(this);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The tag is the row index set in UpdateMap, so it locates the merchant in mData.
        int mPos = (Integer) marker.getTag();
        Intent i = new Intent(getActivity(), MerchantDetails.class);
        MerchantDetails.location_id = "0";

        // Markers can outlive their rows: an empty result leaves old pins on the map. For example,
        // pins from a 5-row result stay, and size 0 then blocks every click.
        if (mData != null && mPos < mData.size()) {
            i.putExtra("id", mData.get(mPos).get(0));
            startActivity(i);
        }
    }

    @Override
    public void onMapReady(GoogleMap _map) {
        this.map = _map;

        if (map != null) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setOnInfoWindowClickListener(this);

            if (mData != null)
                UpdateMap(mData);
        }
    }

    /**
     * Always stores the rows, even when the map is not ready, so onMapReady and onResume can draw
     * them later.
     */
    public void UpdateMap (ArrayList<ArrayList<String>> data) {
        mData = data;
        if (mData != null && map != null) {
            // An empty result does not clear the map, so pins from the previous result remain.
            if (mData.size() > 0) {
                try {
                    // Clearing first keeps repeated calls, such as one on every resume, from
                    // stacking duplicate pins.
                    map.clear();
                    for (int i = 0; i < mData.size(); i++) {
                        double lat = Double.parseDouble(mData.get(i).get(5));
                        double lng = Double.parseDouble(mData.get(i).get(6));
                        Marker m = map.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, lng))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
                                .title(mData.get(i).get(1))
                                .snippet(mData.get(i).get(3)));
                        // Row index stored on the marker, read back in onInfoWindowClick.
                        m.setTag(i);
                    }

                    // newLatLngBounds without a size needs the map laid out, so the fit waits for
                    // the next layout pass.
                    if (mapView.getViewTreeObserver().isAlive()) {
                        Log.d("frgMerchant_Near_Map", "isAlive");
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                if (mData != null) {
                                    bounds = new LatLngBounds.Builder();
                                    for (int i = 0; i < mData.size(); i++) {
                                        bounds.include(new LatLng(Double.parseDouble(mData.get(i).get(5)), Double.parseDouble(mData.get(i).get(6))));
                                    }
                                    // The user's position is included so it stays in view; with
                                    // one merchant the bounds span just two points.
                                    bounds.include(new LatLng(CurrentLocation.latitude, CurrentLocation.longitude));

                                    // Removed after its first run, so later layout passes do not
                                    // move the camera again.
                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                    try {
                                        // 120 pixels of padding on each side keeps edge pins away
                                        // from the map border.
                                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 120));
                                    }
                                    catch (IllegalStateException e){
                                        e.printStackTrace();
                                        Log.d("frgMerchant_Near_Map", "IllegalStateException");

                                    }

                                }

                            }
                        });
                    }
                    else {
                        Log.d("frgMerchant_Near_Map", "notAlive");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
            Log.e("frgMerchant_Near_Map", "No DATA FOUND");
    }

    /**
     * Reports whether onMapReady has already delivered the map.
     */
    public boolean MapLoaded () { return map != null; }


}
