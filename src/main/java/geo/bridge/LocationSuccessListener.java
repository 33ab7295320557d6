package geo.bridge;

import K0.e_2;

import S0.f_2;

/**
 * Settings already fit the request: reports success with no error and no value.
 */
class LocationSuccessListener implements f_2<e_2> {

	final LocationSettingsTask task;

	LocationSuccessListener(LocationSettingsTask task) {
		this.task = task;
	}

	@Override
	public void b(e_2 unused) {
		task.bridge.sendResult(task.requestId, null, null);
	}
}
