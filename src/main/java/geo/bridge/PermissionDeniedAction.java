/*
 * When the permission request reports a denial, answers the task's request with
 * ERROR_PERMISSION_DENIED.
 */
package geo.bridge;

import permissions.RefusalListener;

class PermissionDeniedAction implements RefusalListener {

	final PermissionRequestTask task;

	PermissionDeniedAction(PermissionRequestTask task) {
		this.task = task;
	}

	@Override
	public void onRefused() {
		task.bridge.denyRequest(task.requestId);
	}
}
