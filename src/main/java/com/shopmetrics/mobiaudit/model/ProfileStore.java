/*
 * Reads the profile list and the active id once, when the single instance is built, from the
 * private profiles preferences file, and then serves them from memory. Each change edits the list
 * or the id and then calls save, which rewrites both keys with commit, so memory and disk match
 * when the call returns. Changes made directly on a Profile object reach disk only at the next
 * save.
 */
package com.shopmetrics.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopmetrics.mobiaudit.AppSession;
import com.shopmetrics.mobiaudit.dao.Profile;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The stored profiles and which one is active, kept in the app's preferences across restarts.
 */
public class ProfileStore {

    private static ProfileStore instance;

    private final SharedPreferences preferences;
    private final ArrayList<Profile> profiles;
    private String activeProfileId;

    private ProfileStore(Context context) {
        preferences = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
        ArrayList<Profile> stored = new Gson().fromJson(preferences.getString("profiles", "[]"),
                new TypeToken<ArrayList<Profile>>() {}.getType());
        profiles = stored;
        // With no stored value this is null, which means no profile is active.
        activeProfileId = preferences.getString("activeProfileId", null);
    }

    public static synchronized ProfileStore getInstance() {
        if (instance == null) {
            instance = new ProfileStore(AppSession.getContext());
        }
        return instance;
    }

    /** Keeps the profiles as they are now, e.g. after a profile's cookies changed. */
    public synchronized void save() {
        preferences.edit()
                .putString("profiles", new Gson().toJson(profiles))
                .putString("activeProfileId", activeProfileId)
                .commit();
    }

    public synchronized Profile getActiveProfile() {
        // An id that matches no profile in the list also gives null.
        return activeProfileId == null ? null : getProfile(activeProfileId);
    }

    public synchronized boolean isActive(Profile profile) {
        // Compares ids, so a separate object with the active profile's id counts as active; null
        // gives false.
        return profile != null && profile.getId().equals(activeProfileId);
    }

    public synchronized Profile getProfile(String id) {
        for (Profile profile : profiles) {
            if (profile.getId().equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /** A new list holding the stored profile objects themselves. */
    public synchronized ArrayList<Profile> getProfiles() {
        // Callers can iterate the copy while other calls add or remove profiles.
        return new ArrayList<>(profiles);
    }

    public synchronized int getProfileCount() {
        return profiles.size();
    }

    public synchronized void addProfile(Profile profile) {
        profiles.add(profile);
        save();
    }

    /** Stores a new profile and returns its id. */
    public synchronized String addProfile(String username, String password, String url) {
        Profile profile = new Profile(username, password, url);
        // The id is set before the profile is added, so save never writes this profile without
        // one.
        profile.setId(UUID.randomUUID().toString());
        addProfile(profile);
        return profile.getId();
    }

    public synchronized void updateProfile(String id, String username, String password, String url) {
        // For an unknown id, getProfile returns null and the setters below throw.
        Profile profile = getProfile(id);
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setUrl(url);
        save();
    }

    public synchronized void setPassword(String id, String password) {
        getProfile(id).setPassword(password);
        save();
    }

    public synchronized void setActiveProfile(String id) {
        activeProfileId = id;
        save();
    }

    public synchronized void deleteProfile(String id) {
        profiles.remove(getProfile(id));
        // For an id not in the list, nothing is removed, but the active id is still cleared if it
        // matches.
        if (id.equals(activeProfileId)) {
            activeProfileId = null;
        }
        save();
    }

    /** Ends the active profile's session: its cookies are dropped and no profile is active. */
    public synchronized void logout() {
        Profile active = getActiveProfile();
        if (active != null) {
            // Cleared on the stored object itself, so the save below writes the profile without
            // its cookies.
            active.setCookieStore(null);
        }
        activeProfileId = null;
        save();
    }
}
