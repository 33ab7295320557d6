/*
 * One shared instance keeps a list of listeners. onInboxChanged first writes the active profile's
 * cached inbox to disk and then tells each listener.
 */
package com.shopmetrics.mobiaudit.model;

import com.shopmetrics.mobiaudit.dao.Profile;

import java.util.ArrayList;

/**
 * Keeps changes to the active profile's inbox and tells its listeners that the survey list
 * changed.
 */
public class SyncService {

    /** Told whenever the survey list changed. */
    public interface SyncListener {
        void onSurveyListUpdated();
    }

    private static SyncService instance;

    private final ArrayList<SyncListener> listeners = new ArrayList<>();

    public static synchronized SyncService getInstance() {
        if (instance == null) {
            instance = new SyncService();
        }
        return instance;
    }

    public synchronized void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    public void onInboxChanged() {
        Profile profile = ProfileStore.getInstance().getActiveProfile();
        if (profile != null) {
            // With no active profile nothing is saved, but the listeners are still told.
            ProfileDatabase.getInstance().saveInbox(profile.getId());
        }
        // Loops over a copy, so a listener may add or remove listeners while it is being told
        // without disturbing the loop.
        for (SyncListener listener : new ArrayList<>(listeners)) {
            listener.onSurveyListUpdated();
        }
    }
}
