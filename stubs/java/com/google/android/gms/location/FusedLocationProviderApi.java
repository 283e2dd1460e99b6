package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), the old
 * API used with a connected GoogleApiClient. Each call goes to android.location.LocationManager
 * through FusedLocationProviderClient; fixes reach the listener on the main looper. The app does
 * not use the results of the update calls, so they return nothing here.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.lastLocation(client.getContext());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        FusedLocationProviderClient.requestUpdates(client.getContext(), listener, request, new FusedLocationProviderClient.Target() {
            @Override
            public void deliver(Location location) {
                listener.onLocationChanged(location);
            }
        });
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        FusedLocationProviderClient.removeUpdates(client.getContext(), listener);
    }
}
