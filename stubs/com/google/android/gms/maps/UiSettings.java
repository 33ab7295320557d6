/*
 * Stand-in for the Maps SDK's UiSettings: the map's own controls that can be switched off.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        // This is only stored; no button is drawn.
        myLocationButtonEnabled = enabled;
    }
}
