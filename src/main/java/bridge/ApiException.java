package bridge;

/**
 * An error with a code that the page can tell apart, e.g. "ERROR_NO_ACTIVE_PROFILE".
 */
public class ApiException extends RuntimeException {

    private final String code;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
