/*
 * ApiException that SyncBridge.showErrors throws when there are no sync errors.
 */
package app.bridge.sync;

import bridge.ApiException;

public class NoErrorsToShowException extends ApiException {
    public NoErrorsToShowException() {
        super("ERROR_NO_ERRORS_TO_SHOW", "No errors to be shown.");
    }
}
