/*
 * Once the settings check succeeds, answers the request with no error and no value.
 */
package geo.bridge;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

class LocationSuccessListener implements OnSuccessListener<LocationSettingsResponse> {

	final LocationSettingsTask task;

	LocationSuccessListener(LocationSettingsTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(LocationSettingsResponse unused) {
		// The settings response is not read, so success carries no detail back to the page.
		task.bridge.sendResult(task.requestId, null, null);
	}
}
