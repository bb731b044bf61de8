/*
 * Supplies device locations through one lazily created shared instance. It uses the Google Play
 * fused provider when Play services are available, and the platform LocationManager otherwise. The
 * constructor picks a path and sets up the matching fields. Each later method checks Play
 * availability again and takes the fused or the platform branch. lastLocation is a cache shared by
 * all paths: every callback updates it, and it starts as a placeholder at -1/-1 with provider
 * "none" when no real fix exists. Results arrive as GPSLocation objects whose error code is null
 * for a fused or one-shot fix, 0 for a live platform fix, 1 when no provider or manager is
 * available, and 2 when no result came back. startLiveLocationData must run before fused updates
 * arrive, because their callback reports to the callback it stores.
 */
package com.Renrivo.android.helpers;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.tobit.utilities.logger.Log;

public class GPSManager {

    private static final String TAG = GPSManager.class.getName();

    /**
     * Created on the first getINSTANCE call, so Play availability and the app context are read at
     * that moment.
     */
    private static GPSManager INSTANCE;
    /**
     * Never reset to null by any path; readers get the previous fix when a new request yields
     * none.
     */
    private Location lastLocation;

    private FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Fused-path callback used by startLiveLocationData and stopLiveLocationData. It stays null
     * when Play services were unavailable at construction, and the live fused methods then do
     * nothing.
     */
    private LocationCallback requestLocationCallback;
    /**
     * Platform listener for live updates, replaced on each fallback start.
     */
    private LocationListener locationLiveListener;

    /**
     * Used only by the one-shot request in getLastLocation; the live requests use 500 ms and no
     * distance limit.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000; //Minum time 1 Sekunde
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; //Minum Entfernung 5 Meter

    private GPSManager() {
        if (SlitteApp.Companion.checkGooglePlayAvailability()) {
            if (SlitteApp.Companion.getAppContext() != null) {
                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(SlitteApp.Companion.getAppContext());
            }
            requestLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A null result reports error code 2 with the cached location; otherwise the
                    // newest fix replaces the cache and the code stays null.
                    Integer errorCode = null;
                    if (locationResult == null) {
                        errorCode = 2;
                    } else {
                        lastLocation = locationResult.getLastLocation();
                    }
                    liveLocationCallback.callback(new GPSLocation(lastLocation, errorCode));
                }
            };
            // Placeholder until a real fix arrives, so lastLocation is never null on this path.
            lastLocation = new Location("none");
            lastLocation.setLatitude(-1);
            lastLocation.setLongitude(-1);
        } else {
            LocationManager lm = null;
            // Without either location permission or an app context, no manager is fetched and the
            // placeholder is used.
            if (hasGPSPermissions() && SlitteApp.Companion.getAppContext() != null) {
                lm = (LocationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            }
            if (lm != null) {
                // Seeds the cache from the network provider's last known fix, which may be null.
                lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (liveLocationCallback != null) {
                    liveLocationCallback.callback(new GPSLocation(lastLocation, null));
                }
            } else {
                lastLocation = new Location("none");
                lastLocation.setLatitude(-1);
                lastLocation.setLongitude(-1);
            }
        }
    }

    //Prüft, ob eine Berechtigung für GPS-Location erteilt wurde
    private boolean hasGPSPermissions() {
        // Either fine or coarse permission is enough; without an app context the answer is false.
        return SlitteApp.Companion.getAppContext() != null && (ContextCompat.checkSelfPermission(SlitteApp.Companion.getAppContext(), permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(SlitteApp.Companion.getAppContext(), permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static GPSManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new GPSManager();
        }
        return INSTANCE;
    }

    /**
     * Removes whichever live registration this path set up; the platform branch acts only if a
     * live listener was created.
     */
    public void stopLiveLocationData() {
        if (SlitteApp.Companion.checkGooglePlayAvailability()) {
            if (requestLocationCallback != null)
                fusedLocationProviderClient.removeLocationUpdates(requestLocationCallback);
        } else if (locationLiveListener != null) {
            LocationManager lm = (LocationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                lm.removeUpdates(locationLiveListener);
            }
        }
    }

    /**
     * Receiver of every live update from either path, kept across calls until a non-null callback
     * replaces it.
     */
    private IValueCallback<GPSLocation> liveLocationCallback;

    /**
     * A null callback keeps the previously set one. Each call to the fallback path replaces
     * locationLiveListener, removing the updates of the one it replaces.
     */
    public void startLiveLocationData(IValueCallback<GPSLocation> valueCallback) {
        if (valueCallback != null) {
            this.liveLocationCallback = valueCallback;
        }

        if (SlitteApp.Companion.checkGooglePlayAvailability()) {
            // Without the callback built in the constructor there is nothing to register, so the
            // request is skipped.
            if (requestLocationCallback == null)
                return;
            // High accuracy with a 500 ms interval and fastest interval; updates arrive on the
            // main looper.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(500);
            locationRequest.setFastestInterval(500);
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, requestLocationCallback, Looper.getMainLooper());
        } else {
            LocationManager lm = null;
            if (SlitteApp.Companion.getAppContext() != null) {
                lm = (LocationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            }
            if (lm != null) {
                // Drops the previous listener's updates first, so repeated starts leave only one
                // registration.
                if (locationLiveListener != null) {
                    lm.removeUpdates(locationLiveListener);
                }
                locationLiveListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        lastLocation = location;
                        // Each platform fix updates the cache and is reported with error code 0.
                        liveLocationCallback.callback(new GPSLocation(lastLocation, 0));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                // GPS provider every 500 ms with a minimum distance of 0, so fixes are delivered
                // even when the device does not move.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationLiveListener);
            }
        }
    }

    /**
     * Always answers through valueCallback, except when an exception on the platform path is only
     * printed. The fused path reads the provider's last location, and the platform path makes a
     * one-shot request.
     */
    public void getLastLocation(final IValueCallback<GPSLocation> valueCallback) {
        if (SlitteApp.Companion.checkGooglePlayAvailability()) {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null)
                    lastLocation = location;
                // A null location keeps the cached fix and reports error code 2; a real one
                // updates the cache with a null code.
                valueCallback.callback(new GPSLocation(lastLocation,location != null?null:2));
            }).addOnFailureListener(e -> {
                Log.d(TAG, e, "error getting last known location");
                // On failure the cached location is still delivered, marked with error code 2.
                valueCallback.callback(new GPSLocation(lastLocation, 2));
            });
        } else {
            final LocationManager lm = SlitteApp.Companion.getAppContext() != null
                    ? (LocationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.LOCATION_SERVICE) : null;
            if (lm != null) {
                try {
                    boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With both providers off there is nothing to ask, so a -1/-1 placeholder with
                    // error code 1 is returned at once.
                    if (!isGPSEnabled && !isNetworkEnabled) {
                        //no Provider is enabled
                        Location noneLocation = new Location("none");
                        noneLocation.setLatitude(-1);
                        noneLocation.setLongitude(-1);
                        valueCallback.callback(new GPSLocation(noneLocation, 1));
                    } else {
                        LocationListener locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // Only the first update is used: the cache is refreshed, the
                                // callback fires once, and the listener unregisters itself.
                                if (location != null)
                                    lastLocation = location;
                                if (lastLocation != null)
                                    valueCallback.callback(new GPSLocation(lastLocation,location != null?null:2));
                                lm.removeUpdates(this);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {

                            }

                            @Override
                            public void onProviderEnabled(String provider) {

                            }

                            @Override
                            public void onProviderDisabled(String provider) {

                            }
                        };

                        // The network provider is preferred when both are enabled; GPS is used
                        // only when the network provider is off.
                        if (isNetworkEnabled) {
                            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                        } else {
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No app context or manager gives the same placeholder and error code 1 as having
                // no provider enabled.
                Location noneLocation = new Location("none");
                noneLocation.setLatitude(-1);
                noneLocation.setLongitude(-1);
                valueCallback.callback(new GPSLocation(noneLocation, 1));
            }
        }
    }

    /**
     * Returns the cache without starting a request, so it may hold the -1/-1 placeholder, a stale
     * fix or null.
     */
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    /**
     * Copies the given location through Location's copy constructor and adds an error code.
     */
    public static class GPSLocation extends Location {

        /**
         * Stays null when built with the one-argument constructor or given a null code.
         */
        private Integer errorCode;

        GPSLocation(Location location) {
            super(location);
        }

        GPSLocation(Location location, Integer errorCode) {
            this(location);
            this.errorCode = errorCode;
        }

        public Integer getErrorCode() {
            return errorCode;
        }
    }
}
