/*
 * Asks the Play services settings client whether the device settings allow high-accuracy location
 * updates every 10 seconds, and at most every 5 seconds.
 */
package geo.bridge;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import bridge.ApiCall;

class LocationSettingsTask extends ApiCall {

	final GeoLocationBridge bridge;
	final int requestId;

	LocationSettingsTask(GeoLocationBridge bridge, int requestId) {
		this.bridge = bridge;
		this.requestId = requestId;
	}

	@Override
	public String call() {
		LocationRequest locationRequest = LocationRequest.create();
		// Intervals are in milliseconds: 1000 * 10 = 10000 ms, and the fastest is 5000 ms.
		locationRequest.setInterval(1000 * 10);
		locationRequest.setFastestInterval(1000 * 5);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(bridge.activity).checkLocationSettings(builder.build());
		// Both listeners are bound to the bridge's activity and answer the page when the
		// asynchronous check ends.
		task.addOnSuccessListener(bridge.activity, new LocationSuccessListener(this));
		task.addOnFailureListener(bridge.activity, new LocationFailureListener(this));
		// Returns null because the answer arrives later through the listeners, not as this
		// method's result.
		return null;
	}
}
