/*
 * A plain flag holder. A new instance has activeProfileOnly false, so it covers every stored
 * profile.
 */
package sync;

/**
 * What a synchronization covers: every stored profile, or only the active one.
 */
public class SyncOptions {

    private boolean activeProfileOnly;

    public boolean isActiveProfileOnly() {
        return activeProfileOnly;
    }

    public void setActiveProfileOnly(boolean activeProfileOnly) {
        this.activeProfileOnly = activeProfileOnly;
    }
}
