/*
 * Each kind is one prebuilt shared instance, and the private constructor allows no others.
 */
package errors;

/**
 * A kind of failure that has no exception of its own, shown where an exception's message goes.
 */
public class ErrorType extends Exception {

    public static final ErrorType CONNECTION_FAILED = new ErrorType("The server could not be reached.");

    private ErrorType(String message) {
        super(message);
    }
}
