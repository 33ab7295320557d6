/*
 * When the rationale path refuses, answers the request with ERROR_PERMISSION_DENIED through
 * denyRequest, just as the denied path does.
 */
package geo.bridge;

import permissions.RefusalListener;

class PermissionRationaleAction implements RefusalListener {

	final PermissionRequestTask task;

	PermissionRationaleAction(PermissionRequestTask task) {
		this.task = task;
	}

	@Override
	public void onRefused() {
		task.bridge.denyRequest(task.requestId);
	}
}
