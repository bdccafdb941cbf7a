/*
 * Shows a Google map with a marker at one chosen position plus a "Current location" marker.
 * onCreate requests the map asynchronously and, before the map arrives, picks the mode and loads
 * coordinates. In search mode they come from the string fields of RefineSearchNew; otherwise they
 * come from the "lat", "long" and "address" entries of the ElanePreference preferences. onMapReady
 * stores the map, tries to turn on the my-location layer, places the chosen marker through
 * setLastLocation and then the current-location marker, and centres the camera on the latter. The
 * map field is the shared state that keeps setLastLocation from drawing until onMapReady has run.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbelor.locations.CurrentLocation;

import java.util.Locale;

/**
 * An activity that puts a map marker at either the refine-search position or the saved home
 * position. The refine-search position is shown when RefineSearchNew opens it (extra "view" =
 * "search") or after a refine search.
 */
public class LocationFrag extends AppCompatActivity implements OnMapReadyCallback {

    GoogleMap map;
    private Context mContext;
    private Geocoder geocoder;


    /**
     * Home position from preferences. It stays 0.0 when not loaded, which setLastLocation treats
     * as no marker.
     */
    private double lat = 0.0, lng = 0.0;
    /**
     * Search position, starting from CurrentLocation's static values when the activity is built;
     * these values stay if the refine fields cannot be parsed.
     */
    private double ref_lat = CurrentLocation.latitude, ref_lng = CurrentLocation.longitude;
    private String mUserAddress = " ";
    private String ref_Address = " ";
    SharedPreferences mPreferenceSetting;
    SharedPreferences.Editor mSetter;
    private boolean mSearch;
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already loaded the preferences, so this only acts if they are null at
        // resume.
        if (mPreferenceSetting == null) {
            mPreferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
            mSetter = mPreferenceSetting.edit();
        }


    }


    /**
     * Clears every marker first, then adds one only when lat is non-zero. lng is not tested, so
     * lat 0.0 with any lng shows nothing.
     */
    private void setLastLocation(double lat, double lng,
                                 String mAddress) {

        if (map != null) {
            Log.e("Setting lat long ", lat + ":" + lng);
            map.clear();
            if (lat != 0.0) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lng)));

                // Zoom level 10 matches the moveCamera call in onMapReady.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 10));
            }


        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
        mContext = this;
        geocoder = new Geocoder(this, Locale.getDefault());
        // The map arrives later in onMapReady, and setLastLocation ignores calls made before then.
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

        }
        ((TextView) findViewById(R.id.titleText)).setText(R.string.location_title);

        ImageButton btnBack = (ImageButton) findViewById(R.id.tbLeftButton);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPreferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
        mSetter = mPreferenceSetting.edit();
        // "search".equals does not throw when the extra is missing and null. The static
        // ref_seacrh_post flag turns on search mode even without the extra.
        mSearch = RefineSearchNew.ref_seacrh_post || "search".equals(getIntent().getStringExtra("view"));
        if (mSearch) {
            Log.e("REFINE search lat long",  "ref_lat: "+RefineSearchNew.ref_lat+" ref_long:"+RefineSearchNew.ref_long);
            try {
                // If ref_lat fails to parse, both search values keep their defaults. If only
                // ref_long fails, ref_lat already holds the parsed value while ref_lng keeps its
                // default.
                ref_lat = Double.parseDouble(RefineSearchNew.ref_lat);
                ref_lng =  Double.parseDouble(RefineSearchNew.ref_long);
                ref_Address = RefineSearchNew.ref_address;

            } catch (Exception e) {
                Log.e("Exception HERE ___",""+e.getMessage());

            }

        } else {
            Log.e("Home lat long",  "ref_lat: "+RefineSearchNew.ref_lat+" ref_long:"+RefineSearchNew.ref_long);
            try {
                // Latitude and longitude are stored as strings. Missing keys give "0.0", which
                // puts no marker from setLastLocation.
                lat = Double.parseDouble(mPreferenceSetting.getString("lat", "0.0"));
                lng = Double.parseDouble(mPreferenceSetting.getString("long", "0.0"));
                mUserAddress = mPreferenceSetting.getString("address", " ");
            } catch (Exception e) {

                Log.e("Exception HERE ___",""+e.getMessage());
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap _map) {
        // Storing the map first is what lets setLastLocation draw.
        map = _map;


        try {
            // Throws SecurityException when the app lacks location permission; a dialog is shown
            // instead, and map setup continues without the my-location layer.
            map.setMyLocationEnabled(true);
        }catch (SecurityException e) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.error));
            dialog.setMessage(getResources().getString(R.string.gps_unavailable_msg2));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        LatLng currentLoc=null;
        // In search mode both markers sit at the refine position. In home mode the chosen marker
        // is the saved home and the current one comes from CurrentLocation.
        if (mSearch) {
            setLastLocation(ref_lat, ref_lng, ref_Address);
            currentLoc = new LatLng(ref_lat, ref_lng);
        } else {
            setLastLocation(lat, lng, mUserAddress);
            currentLoc = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);
        }
        // This marker is added after setLastLocation's clear(), so it stays on the map.
        map.addMarker(new MarkerOptions().position(currentLoc).title("Current location"));
        // This move ends setLastLocation's animation at once, so it brings the zoom of 10 along.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 10));
    }
    /**
     * Holds a row view and looks up its name TextView only on the first getName call, reusing it
     * afterwards.
     */
    private class LocationAddressResultViewWrapper {
        View base;
        TextView locationName = null;

        LocationAddressResultViewWrapper(View base) {
            this.base = base;
        }

        TextView getName() {
            if (locationName == null) {
                locationName = (TextView) base
                        .findViewById(R.id.easy_geo_location_name_text_view);
            }
            return locationName;
        }
    }


}
