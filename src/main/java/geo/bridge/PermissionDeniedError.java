/*
 * Bridge error ERROR_PERMISSION_DENIED, which denyRequest sends for both the rationale refusal and
 * the denied refusal.
 */
package geo.bridge;

import bridge.ApiException;

public class PermissionDeniedError extends ApiException {

	public PermissionDeniedError() {
		super("ERROR_PERMISSION_DENIED", "The acquisition of the geolocation information failed because the page didn't have the permission to do it.");
	}
}
