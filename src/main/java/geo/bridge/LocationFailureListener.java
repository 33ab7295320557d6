package geo.bridge;

import S0.e_2;

import android.content.IntentSender;

import s0.i_2;

class LocationFailureListener implements e_2 {

	final LocationSettingsTask task;

	LocationFailureListener(LocationSettingsTask task) {
		this.task = task;
	}

	@Override
	public void c(Exception e) {
		// Other exception types send no result to the page.
		if (e instanceof i_2) {
			try {
				// 4532 is the request code of the settings resolution
				((i_2) e).b(task.bridge.activity, 4532);
				// Set only once the resolution has started, so the activity result answers this
				// request.
				task.bridge.lastRequestId = task.requestId;
			} catch (IntentSender.SendIntentException e2) {
				task.bridge.sendResult(task.requestId, e2, null);
			}
		}
	}
}
