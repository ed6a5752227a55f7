/*
 * Calls onLocationIdentified once: either synchronously with a cached fix, or later with a single
 * fresh reading.
 */
package com.calvanor.calvanor.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Finds the phone's location once: the best last known fix, or else one fresh update from the
 * GPS or network provider. The caller checks the location permission first.
 */
public class LocationHelper {

    public interface LocationHelperListener {
        void onLocationIdentified(Location location);
    }

    private final Activity activity;

    public LocationHelper(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("MissingPermission")
    public void requestLocationUpdate(final LocationHelperListener listener) {
        // A non-null cached fix ends the call here, before any provider is asked.
        Location lastKnown = Utils.getGeoLocation(activity);
        if (lastKnown != null) {
            listener.onLocationIdentified(lastKnown);
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is used whenever it is enabled; in every other case the network provider is asked.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // The single update is delivered on the main looper, so the listener runs on the UI
            // thread.
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationIdentified(location);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // If the request throws, the listener gets null instead, so it must handle a missing
            // location.
            listener.onLocationIdentified(null);
        }
    }
}
