/*
 * Started service that takes one location fix and restarts the widget data fetch when that fix
 * lies nearest a different city than the previously stored location. onStartCommand builds a
 * Google Play services client once per service instance. onConnected then either reuses a cached
 * fix under five minutes old or requests fresh updates, and both paths end in onLocationChanged.
 * That method stores the new location, compares the closest cities before and after, and calls
 * stop(), which removes updates, disconnects and ends the service. A failed or suspended
 * connection also goes straight to stop().
 */
package calveno.sevenofnine.agency.calveno.widget;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.Realm;

public class LocationChangeService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "LocationChangeService";
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Only ever set to true, so later start requests to the same running instance do not build a
     * second client while the first fix is pending.
     */
    private boolean currentlyProcessingLocation = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!currentlyProcessingLocation) {
            currentlyProcessingLocation = true;
            startTracking();
        }

        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    private void startTracking() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
            googleApiClientBuilder.addApi(LocationServices.API);
            googleApiClientBuilder.addConnectionCallbacks(this);
            googleApiClientBuilder.addOnConnectionFailedListener(this);

            googleApiClient = googleApiClientBuilder.build();

            // A freshly built client is neither connected nor connecting, so connect() runs here;
            // the outcome arrives in onConnected or onConnectionFailed.
            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else {
            Log.e(TAG, "unable to connect to google play services.");

            stopSelf();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Location lastLocation = null;
        // Any exception is only printed, which leaves lastLocation null and falls through to
        // requesting fresh updates.
        try {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lastLocation != null) {
            // Age in whole minutes by integer division: a fix 299,999 ms old gives 4 and is
            // reused, while one 300,000 ms old gives 5 and triggers a new request.
            long timeDifference = (System.currentTimeMillis() - lastLocation.getTime()) / 60000;
            if (timeDifference < 5) {
                // cached location is less than 5 minutes old
                onLocationChanged(lastLocation);
                return;
            }
        }

        locationRequest = Util.createLocationRequest();
        try {
            // Updates are delivered to onLocationChanged on this object; if the request itself
            // throws, the service shuts down instead of waiting.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (Exception ex) {
            stop();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        stop();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");

        stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        // The Realm opened for each fix is closed on both exit paths below.
        Realm realm = Realm.getDefaultInstance();
        // The old city must be looked up before the new location is stored, otherwise both lookups
        // would use the same position and never differ.
        City oldCity = City.findClosestTo(realm, Preferences.getLastLocation());

        Preferences.setLastLocation(location);
        City newCity = City.findClosestTo(realm, location);

        // With no city on either side there is nothing to compare, so no refresh is started. The
        // new location is already stored, and the service stops as after any other fix.
        if (newCity == null || oldCity == null) {
            realm.close();
            stop();
            return;
        }

        // Only a change of nearest city id restarts the fetch; moving within the same city's area
        // just stores the location.
        if (newCity.getId() != oldCity.getId()) {
            restartDataFetch();
        }

        realm.close();

        try {
            // Exceptions here are only printed, so the service still reaches stop(), which repeats
            // the removal while the client is connected.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stop();
    }

    private void restartDataFetch() {
        UpdateWidgetService.startWidgetsUpdate(getApplicationContext(), true, true, false, true);
    }

    private void stop() {
        // Updates are removed and the client disconnected only when a client exists and is
        // connected; stopSelf runs in every case.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            googleApiClient.disconnect();
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }
}
