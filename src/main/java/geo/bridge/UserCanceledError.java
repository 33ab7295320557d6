/*
 * Bridge error ERROR_USER_CANCEL, which onResultCanceled sends for the pending request.
 */
package geo.bridge;

import bridge.ApiException;

public class UserCanceledError extends ApiException {

	public UserCanceledError() {
		super("ERROR_USER_CANCEL", "User canceled the settings change.");
	}
}
