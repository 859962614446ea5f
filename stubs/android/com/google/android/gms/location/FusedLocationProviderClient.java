/**
 * Stand-in for the fused location FusedLocationProviderClient (play-services-location needs Google
 * Play services): hands requests on to the platform LocationManager. Updates come from the GPS and
 * network providers (network only, unless high accuracy is asked for), each fix wrapped in a
 * LocationResult for the callback.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts updates for the callback on the looper's thread (the calling thread's when null, else
     * the main thread), replacing an earlier request for the same callback. Throws
     * SecurityException without a location permission.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Looper target = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Never faster than the fastest interval the app accepts.
        long minTime = Math.min(request.getInterval(), request.getFastestInterval());
        boolean registered = false;
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY && hasProvider(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f, listener, target);
            registered = true;
        }
        if (hasProvider(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0f, listener, target);
            registered = true;
        }
        if (registered) {
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    private boolean hasProvider(String provider) {
        return locationManager != null && locationManager.getAllProviders().contains(provider);
    }

    /** Stops the updates going to the callback; does nothing if there are none. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
