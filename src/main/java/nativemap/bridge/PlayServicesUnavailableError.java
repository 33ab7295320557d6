/*
 * Bridge error ERROR_GOOGLE_PLAY_SERVICES_UNAVAILABLE whose message ends with a readable name for
 * the availability status.
 */
package nativemap.bridge;

import bridge.ApiException;

public class PlayServicesUnavailableError extends ApiException {
	public PlayServicesUnavailableError(int status) {
		super("ERROR_GOOGLE_PLAY_SERVICES_UNAVAILABLE", "Google Play Services are not available! Status: " + statusName(status));
	}

	private static String statusName(int statusCode) {
		switch (statusCode) {
		 case 1: return "SERVICE_MISSING";
		 case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
		 case 3: return "SERVICE_DISABLED";
		 case 9: return "SERVICE_INVALID";
		 case 18: return "SERVICE_UPDATING";
		}
		// Codes other than the five listed fall back to their decimal form, so 7 gives "Status:
		// 7".
		return "" + statusCode;
	}
}
