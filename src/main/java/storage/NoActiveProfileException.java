package storage;

import bridge.ApiException;

/**
 * Thrown when the active profile is required but no profile is open.
 */
public class NoActiveProfileException extends ApiException {

	/**
	 * Thrown by the V2 storage bridge when the "activeProfile" selector finds no profile.
	 */
	public NoActiveProfileException() {
		super("ERROR_NO_ACTIVE_PROFILE", "Active profile was not found!");
	}
}
