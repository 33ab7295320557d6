package bridge;

/**
 * One call from the page. Its return value is the call's result; an exception becomes the call's
 * error.
 */
public abstract class ApiCall {

    public abstract String call();
}
