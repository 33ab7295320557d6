package callbacks;

/**
 * Told how the screen the activity started for a result has ended.
 */
public interface ActivityResultListener {

    void onResultOk();

    void onResultCanceled();
}
