/*
 * Stand-in for the Maps SDK's CameraUpdate: a new target and/or zoom for the camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    /** A null target or a NaN zoom keeps the camera's own. */
    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera, float minZoom, float maxZoom) {
        float newZoom = Float.isNaN(zoom) ? camera.zoom : zoom;
        return new CameraPosition(target != null ? target : camera.target,
                Math.max(minZoom, Math.min(maxZoom, newZoom)), camera.tilt, camera.bearing);
    }
}
