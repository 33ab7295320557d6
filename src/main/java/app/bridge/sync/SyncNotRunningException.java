/*
 * ApiException that SyncBridge.showProgress throws while no synchronization is running.
 */
package app.bridge.sync;

import bridge.ApiException;

public class SyncNotRunningException extends ApiException {

    public SyncNotRunningException() {
        super("ERROR_SYNCHRONIZATION_NOT_RUNNING", "The synchronization is not running at the moment.");
    }

}
