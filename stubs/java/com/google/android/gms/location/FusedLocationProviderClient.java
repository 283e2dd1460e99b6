package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location).
 * It hands the calls on to the application's android.location.LocationManager:
 * - last location: the newest getLastKnownLocation over the enabled providers;
 * - updates: a LocationManager listener on the gps and network providers (those present), on the
 *   main looper, removed after the request's numUpdates fixes; a PendingIntent is sent with the
 *   fix as a LocationResult in its extras.
 * Without ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION, reading the last location and
 * requesting updates throw SecurityException, as on a device.
 */
public class FusedLocationProviderClient {

    interface Target {
        void deliver(Location location);
    }

    // One LocationManager listener per app listener or PendingIntent, so that a new request
    // replaces the old one and a remove call finds it.
    private static final Map<Object, android.location.LocationListener> registrations = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(lastLocation(context));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        requestUpdates(context, callbackIntent, request, new Target() {
            @Override
            public void deliver(Location location) {
                Intent fillIn = new Intent();
                LocationResult.create(Collections.singletonList(location)).putInto(fillIn);
                try {
                    callbackIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeUpdates(context, callbackIntent);
                }
            }
        });
        return Tasks.forResult(null);
    }

    static Location lastLocation(Context context) {
        checkPermission(context);
        LocationManager locationManager = locationManager(context);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    static void requestUpdates(final Context context, final Object key, final LocationRequest request, final Target target) {
        checkPermission(context);
        LocationManager locationManager = locationManager(context);
        removeUpdates(context, key);

        android.location.LocationListener listener = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                synchronized (registrations) {
                    if (registrations.get(key) != this) {
                        return;
                    }
                }
                if (++delivered >= request.numUpdates) {
                    removeUpdates(context, key);
                }
                target.deliver(location);
            }
        };
        synchronized (registrations) {
            registrations.put(key, listener);
        }

        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        }
    }

    static void removeUpdates(Context context, Object key) {
        android.location.LocationListener listener;
        synchronized (registrations) {
            listener = registrations.remove(key);
        }
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
        }
    }

    private static void checkPermission(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
    }

    // The application's LocationManager, whichever context the app passes in, so that all calls
    // (and a host feeding fixes) meet the same one.
    private static LocationManager locationManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }
}
