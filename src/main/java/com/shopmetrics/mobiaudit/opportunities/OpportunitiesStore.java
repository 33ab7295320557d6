/*
 * Removes a profile's opportunities by deleting the entry keyed by its id from the private
 * opportunities preferences file. apply returns at once, and the removal reaches disk in the
 * background.
 */
package com.shopmetrics.mobiaudit.opportunities;

import android.content.Context;

import com.shopmetrics.mobiaudit.AppSession;

/**
 * The opportunities offered to each profile, kept in the app's preferences under the profile's id.
 */
public class OpportunitiesStore {

    private static final OpportunitiesStore INSTANCE = new OpportunitiesStore();

    public static OpportunitiesStore getInstance() {
        return INSTANCE;
    }

    public void removeProfile(String profileId) {
        AppSession.getContext().getSharedPreferences("opportunities", Context.MODE_PRIVATE).edit().remove(profileId).apply();
    }
}
