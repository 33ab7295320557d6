package geo.bridge;

import K0.d_2;
import K0.e_2;

import S0.i_2;

import com.google.android.gms.location.LocationRequest;

import bridge.ApiCall;

/**
 * Checks device location settings; the listeners answer the page, so call() returns null.
 */
class LocationSettingsTask extends ApiCall {

	final GeoLocationBridge bridge;
	final int requestId;

	LocationSettingsTask(GeoLocationBridge bridge, int requestId) {
		this.bridge = bridge;
		this.requestId = requestId;
	}

	@Override
	public String call() {
		LocationRequest locationRequest = LocationRequest.b();
		locationRequest.e(1000 * 10);
		locationRequest.d(1000 * 5);
		locationRequest.f(100);
		d_2.a_2 builder = new d_2.a_2().a(locationRequest);
		i_2<e_2> task = K0.c_2.a(bridge.activity).l(builder.b());
		// Both listeners are bound to the activity and report under this task's request id.
		task.g(bridge.activity, new LocationSuccessListener(this));
		task.d(bridge.activity, new LocationFailureListener(this));
		return null;
	}
}
