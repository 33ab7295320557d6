package geo.bridge;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

class LocationFailureListener implements OnFailureListener {

	final LocationSettingsTask task;

	LocationFailureListener(LocationSettingsTask task) {
		this.task = task;
	}

	@Override
	public void onFailure(Exception e) {
		// Other exception types answer the page with the failure at once.
		if (e instanceof ResolvableApiException) {
			try {
				// 4532 is the request code of the settings resolution
				((ResolvableApiException) e).startResolutionForResult(task.bridge.activity, 4532);
				// Set only once the resolution has started, so the activity result answers this
				// request.
				task.bridge.lastRequestId = task.requestId;
			} catch (IntentSender.SendIntentException e2) {
				task.bridge.sendResult(task.requestId, e2, null);
			}
		} else {
			task.bridge.sendResult(task.requestId, e, null);
		}
	}
}
