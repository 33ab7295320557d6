/*
 * After the setters, request checks every permission at once. If all are granted, the completion
 * listener runs at once. Otherwise, if the system advises a rationale for any permission, the
 * rationale listener runs and nothing is asked. Only when neither holds are the permissions
 * requested under the given code, and the answer must then come back to this same object.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import listeners.AdCompletionListener;

/**
 * Asks the user for a set of permissions: the completion listener hears when all are granted,
 * the rationale listener when the system advises explaining first, the denied listener when
 * the user refuses. The activity hands the user's answer to {@link #onRequestPermissionsResult}.
 */
public class PermissionRequest {

    /** The activity holds the request only weakly: the one awaiting the user's answer is kept here. */
    private static PermissionRequest pending;

    private final Activity activity;
    private final String[] permissions;
    private int flags;
    private int requestCode;
    private AdCompletionListener completionListener;
    private RefusalListener rationaleListener;
    private RefusalListener deniedListener;

    public PermissionRequest(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /** Kept as the caller gives them. */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setCompletionListener(AdCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setRationaleListener(RefusalListener rationaleListener) {
        this.rationaleListener = rationaleListener;
    }

    public void setDeniedListener(RefusalListener deniedListener) {
        this.deniedListener = deniedListener;
    }

    /**
     * Every listener that the outcome reaches must be set before this call.
     */
    public void request() {
        // granted starts true and is ANDed for each permission, so one missing permission makes it
        // false; rationale is ORed, so one permission that needs a rationale is enough.
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (granted) {
            completionListener.onComplete();
        } else if (rationale) {
            rationaleListener.onRefused();
        } else {
            pending = this;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /** The user's answer, as the activity receives it. */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Cleared first, so the static field no longer keeps this request once the answer is in.
        pending = null;
        // An empty result array, as when the request was interrupted, counts as refused, and the
        // denied listener runs.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            completionListener.onComplete();
        } else {
            deniedListener.onRefused();
        }
    }
}
