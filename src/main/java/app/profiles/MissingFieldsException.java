/*
 * Signals a bridge call that lacked required input, with error code ERROR_ALL_FIELDS_REQUIRED.
 */
package app.profiles;

import bridge.ApiException;

public class MissingFieldsException extends ApiException {
    public MissingFieldsException() {
        super("ERROR_ALL_FIELDS_REQUIRED", "All fields are required!");
    }
}
