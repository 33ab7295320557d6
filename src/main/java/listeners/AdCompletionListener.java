/*
 * PermissionRequest calls onComplete once every requested permission is granted.
 */
package listeners;

/**
 * Told when something the caller waited for has completed.
 */
public interface AdCompletionListener {

    void onComplete();
}
