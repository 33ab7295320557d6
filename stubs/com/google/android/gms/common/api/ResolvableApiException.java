/*
 * Stand-in for Play services' ResolvableApiException: a failure the user can mend on the screen
 * its resolution starts.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {

    private final Intent resolution;

    public ResolvableApiException(Intent resolution) {
        super("Resolution required");
        this.resolution = resolution;
    }

    /** Starts the resolution screen; its result comes back to the activity under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Launches a plain intent, where Play services sends the status's PendingIntent instead.
        activity.startActivityForResult(resolution, requestCode);
    }
}
