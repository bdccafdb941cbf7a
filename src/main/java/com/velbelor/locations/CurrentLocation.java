/*
 * Tracks the device position with a single shared LocationListener registered for both the GPS and
 * network providers. Each incoming fix is checked by isBetterLocation. An accepted fix replaces
 * the static currentLocation, updates the static latitude and longitude, and is broadcast in an
 * Intent. startPeriodicUpdates registers for fixes and takes a partial wake lock;
 * stopPeriodicUpdates unregisters and releases it. The PowerLock flag pairs the two, so a repeated
 * start is ignored until a stop, and when no fix exists yet the last known GPS or network location
 * is used to start with.
 */
package com.velbelor.locations;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class CurrentLocation implements LocationListener {
    private static final String TAG = "CurrentLocation";
    /**
     * 120000 ms. A fix newer than the current one by more than this is accepted from any provider.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Static and therefore shared. getLocation, getLatitude and getLongitude all read their value
     * from it.
     */
    private static Location currentLocation;
    private LocationManager mLocationManager;
    /**
     * Last accepted fix from each provider; only onLocationChanged sets these,
     * get_Last_Coordinates does not.
     */
    static Location gpsLocation;
    static Location WiFiLocation;
    private Context context;

   private static CurrentLocation currentLocationClass = null;

    /**
     * With a null context nothing is initialised and mLocationManager stays null, a case
     * get_Last_Coordinates checks for.
     */
    private CurrentLocation(Context mContext) {
        if (mContext != null) {
            context = mContext;
            if (mLocationManager == null) {
                init();
            }
        }
    }

    /**
     * Creates the single instance on first use. The context from that first call is kept, and
     * contexts passed later are ignored.
     */
    public static CurrentLocation getInstance(Context mContext) {
        if (currentLocationClass == null) {
            Log.d("CurrentLocation", "newInstance -> " + mContext.toString());

            currentLocationClass = new CurrentLocation(mContext);
        }

        return currentLocationClass;
    }

 private PowerManager.WakeLock gpsLock;
    /**
     * True while gpsLock is held. It also serves as the running flag that startPeriodicUpdates
     * checks.
     */
    private boolean PowerLock;


    private void init() {
        Log.d("CurrentLocation", "1.inside init ");
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PowerLock = false;
    }

    /**
     * Each call re-broadcasts the stored fix, so receivers of the location broadcast get an update
     * as well. Returns null before any fix exists.
     */
    public Location getLocation() {
        Log.d("CurrentLocation", "1.inside getLocation " + currentLocation);
        if(currentLocation!=null){
            updateLocation(currentLocation);
        }
        return currentLocation;

    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d("CurrentLocation", "1.inside onlocationchanged " + location);
        if (location != null) {

            // A rejected fix returns here without a broadcast. A null location skips this check
            // and only re-broadcasts the current fix below.
            if (!isBetterLocation(location, currentLocation)) {
                return;
            }
            currentLocation = location;
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                gpsLocation = currentLocation;
            }
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                WiFiLocation = currentLocation;
            }
        }
        updateLocation(currentLocation);
    }

    /**
     * Does nothing while the wake lock is held or when fine location permission is missing. Each
     * provider enabled at this moment is asked for fixes at least 15000 ms and 50 m apart.
     */
    public void startPeriodicUpdates() {
        Log.d("CurrentLocation", "1.inside startPeriodicUpdates ");
        if(!isPowerLocked()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 50, this);
                    }

                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 50, this);
                    }
                } catch (SecurityException se) {
                    Log.d("CurrentLocation", "Security exception catched! User don't allow get coordinates!");
                }

                // The wake lock is taken even if registration threw a SecurityException; only
                // stopPeriodicUpdates releases it.
                get_PowerLock();
                // Gives getLatitude and getLongitude a value before the first onLocationChanged
                // call arrives.
                if(currentLocation==null) {
                    get_Last_Coordinates();
                }
            }
        }
    }


    /**
     * stopperClass is only written to the log. Releasing the lock clears PowerLock, which lets a
     * later startPeriodicUpdates register again.
     */
    public void stopPeriodicUpdates(String stopperClass) {
        Log.d("CurrentLocation", "stopPeriodicUpdates - " + stopperClass);
        try{
            mLocationManager.removeUpdates(this);
            free_PowerLock();
        } catch (SecurityException se) {
            Log.d("CurrentLocation", "Security exception catched! User don't allow get coordinates!");
        }
        Log.d("CurrentLocation", "locationManager.stop");
    }

    /**
     * Start at 0.0 and keep their last values while currentLocation is null.
     */
    public static double latitude;
    public static double longitude;

    /**
     * Broadcasts the latitude and longitude as double extras. A null location sends nothing and
     * leaves the static fields unchanged.
     */
    private void updateLocation(Location lastLocation) {
        Intent locationIntent = new Intent();
        locationIntent.setAction("xxx.yyy.intent.action.LOCATION");

        if (lastLocation != null) {
            locationIntent.putExtra("latitude", lastLocation.getLatitude());
            locationIntent.putExtra("longitude", lastLocation.getLongitude());
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            Log.d("CurrentLocation", "Location Updated!");
            context.sendBroadcast(locationIntent);

        }
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     *
     * @param location            The new Location. that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no current fix, any new fix wins. Take a current fix at t=0: a network fix at t=60
        // s has timeDelta 60000, which is positive but not over 120000, so it is rejected as
        // non-GPS. A GPS fix at t=60 s is accepted, a network fix at t=130 s is accepted on age,
        // and any fix with the same or an older time is rejected.
        if (null != currentBestLocation) {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            if (timeDelta > TWO_MINUTES) {
                return true;
            } else if (timeDelta <= 0) {
                return false;
            }

            if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                return false;
            }

        }
        return true;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The partial wake lock keeps the CPU running while the screen is off. The PowerLock check
     * stops a second call from creating another lock.
     */
    private void get_PowerLock(){
        if(!PowerLock) {
            PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            gpsLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elane gps lock");
            gpsLock.acquire();
            PowerLock = true;
        }
    }

    /**
     * Does nothing unless the lock is held.
     */
    private void free_PowerLock(){
        if(PowerLock) {
            gpsLock.release();
            PowerLock = false;
        }
    }

    public boolean isPowerLocked(){
        return PowerLock;
    }


    /**
     * With no fix it returns the last stored value, which is 0.0 if none was ever set.
     */
    public double getLatitude(){
        if(currentLocation!=null){
            latitude = currentLocation.getLatitude();
        }
        Log.d("CurrentLocation", "1.inside getLatitude " + latitude);
        return latitude;
    }

    public double getLongitude(){

        if(currentLocation!=null){
            longitude = currentLocation.getLongitude();
        }
        Log.d("CurrentLocation", "1.inside getLongitude " + longitude);

        return longitude;
    }

    /**
     * Tries the last known GPS fix first, then the network one, and returns true if either exists.
     * It writes currentLocation directly, without isBetterLocation and without a broadcast, so
     * when both are null currentLocation becomes null. A SecurityException returns false.
     */
    public boolean get_Last_Coordinates(){
        boolean result = false;
        if(mLocationManager!=null) {
            try {
                currentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(currentLocation!=null) {
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                    result = true;
                }else{
                    currentLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(currentLocation!=null) {
                        latitude = currentLocation.getLatitude();
                        longitude = currentLocation.getLongitude();
                        result = true;
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                result = false;
            }
        }else{
            result = false;
        }

        return result;
    }

}
