/*
 * PermissionRequest uses it both when a rationale is advised and when the user refuses.
 */
package permissions;

/**
 * Told when a permission request is refused.
 */
public interface RefusalListener {

    void onRefused();
}
