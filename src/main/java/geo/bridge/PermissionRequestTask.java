/*
 * Requests the coarse and fine location permissions on the bridge's activity. The grant, rationale
 * and denied outcomes are wired to actions that answer this task's request id. The answer comes
 * through those actions, so call returns null.
 */
package geo.bridge;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import com.shopmetrics.mobiaudit.MobiAudit;

import java.lang.ref.WeakReference;

import bridge.ApiCall;

import permissions.PermissionRequest;

class PermissionRequestTask extends ApiCall {

	final GeoLocationBridge bridge;
	final int requestId;

	PermissionRequestTask(GeoLocationBridge bridge, int requestId) {
		this.bridge = bridge;
		this.requestId = requestId;
	}

	@Override
	public String call() {
		PermissionRequest request = new PermissionRequest(bridge.activity, new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION});
		request.setFlags(16);
		request.setRequestCode(126);
		((MobiAudit) bridge.activity).permissionRequest = new WeakReference<>(request);
		// Each outcome listener holds this task, which gives it the bridge and the request id it
		// answers.
		request.setCompletionListener(new PermissionGrantedAction(this));
		request.setRationaleListener(new PermissionRationaleAction(this));
		request.setDeniedListener(new PermissionDeniedAction(this));
		// All three listeners are set before the request starts, so any outcome it reports has a
		// listener to reach.
		request.request();
		return null;
	}
}
