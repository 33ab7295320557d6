/*
 * Writes each event as one info line under the tag Analytics: profile id, code and short name,
 * then the text after a colon.
 */
package com.shopmetrics.mobiaudit.model;

import android.util.Log;

/**
 * Records what the user did, in the device log.
 */
public class Analytics {

    public static void logEvent(String profileId, String code, String shortName, String text) {
        Log.i("Analytics", profileId + " " + code + " " + shortName + ": " + text);
    }
}
