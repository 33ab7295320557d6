/*
 * Raised when a bridge call needs the active profile and no profile is active.
 */
package app.profiles;

import bridge.ApiException;

public class NoActiveProfileException extends ApiException {
    public NoActiveProfileException() {
        super("ERROR_NO_ACTIVE_PROFILE", "Active profile was not found!");
    }
}
