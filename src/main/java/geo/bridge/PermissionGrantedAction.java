/*
 * When the permission request completes, answers the page's request with no error and the string
 * "true".
 */
package geo.bridge;

import listeners.AdCompletionListener;

class PermissionGrantedAction implements AdCompletionListener {

	final PermissionRequestTask task;

	PermissionGrantedAction(PermissionRequestTask task) {
		this.task = task;
	}

	@Override
	public void onComplete() {
		task.bridge.sendResult(task.requestId, null, "true");
	}
}
