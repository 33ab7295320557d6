/*
 * On a profile change it only logs, under the tag GeoTrackingService, how many profiles
 * ProfileStore holds at that moment.
 */
package com.shopmetrics.mobiaudit.tracking;

import android.util.Log;

import com.shopmetrics.mobiaudit.model.ProfileStore;

/**
 * Tracks the device's location for the stored profiles.
 */
public class GeoTrackingService {

    /** Told when profiles were added or changed; tracking follows the stored profiles. */
    public static void onProfilesChanged() {
        Log.i("GeoTrackingService", "tracking for " + ProfileStore.getInstance().getProfileCount() + " profiles");
    }
}
