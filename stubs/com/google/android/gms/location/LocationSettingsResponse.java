/*
 * Stand-in for Play services' LocationSettingsResponse: the answer of a settings check that
 * succeeded.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
