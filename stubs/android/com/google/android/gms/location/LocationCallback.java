/**
 * Stand-in for the fused location LocationCallback (play-services-location needs Google Play
 * services): receives the updates asked for with FusedLocationProviderClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult result);
}
