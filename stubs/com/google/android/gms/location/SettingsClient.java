/*
 * Stand-in for Play services' SettingsClient: the settings fit when the device's GPS or network
 * location provider is on; otherwise the task fails with an exception whose resolution opens
 * the location settings screen, or, on a device with neither provider, with one that has none.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class SettingsClient {

    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored; Play services checks the settings against each request's
        // priority instead.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return new Task<>(new LocationSettingsResponse(), null);
        }
        List<String> providers = manager.getAllProviders();
        if (!providers.contains(LocationManager.GPS_PROVIDER) && !providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // This fails with a plain Exception, where Play services fails with an ApiException
            // carrying SETTINGS_CHANGE_UNAVAILABLE.
            return new Task<>(null, new Exception("Location settings cannot be changed on this device"));
        }
        return new Task<>(null, new ResolvableApiException(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
