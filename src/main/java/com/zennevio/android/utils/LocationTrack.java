/*
 * Tries the GPS provider, then the network provider, registers this object as the listener on each
 * one that is enabled, and seeds the position from the first non-null last-known fix. Later fixes
 * from either provider overwrite the one shared location field, so the getters return whichever
 * arrived last. Callers check canGetLocation(), offer showSettingsAlert() when it is false, and
 * call stopListener() to end updates.
 */
package com.zennevio.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * The device's position from LocationManager: the last known fix of the GPS or network provider,
 * kept up to date by a listener until stopListener().
 */
public class LocationTrack implements LocationListener {

    private final Context context;
    private final LocationManager locationManager;
    private Location location;
    /**
     * Set once any provider is enabled, even when no fix has arrived yet.
     */
    private boolean canGetLocation;

    @SuppressLint("MissingPermission")
    public LocationTrack(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    canGetLocation = true;
                    // Asks for an update at most every 60000 ms and only after 10 m of movement;
                    // updates keep coming until stopListener().
                    locationManager.requestLocationUpdates(provider, 60000, 10, this);
                    // GPS is tried first, so its last fix wins when both providers have one; the
                    // network fix fills in only when GPS gave null.
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(provider);
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // With no fix yet this returns 0.0, which callers cannot tell from a real reading of 0.
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }

    /** Offers the location settings when no provider is switched on. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("Location is off")
                .setMessage("Please switch on location in the settings.")
                .setPositiveButton("Settings", (dialog, which) ->
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void stopListener() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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
}
