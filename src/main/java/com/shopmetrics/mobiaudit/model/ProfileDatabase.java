/*
 * Keeps, per profile id, the inbox as Gson JSON under inbox_<id> and the submitted surveys as a
 * JSON array under submitted_<id>, both in the private profile_database preferences file. After
 * the first read, inboxes are cached in memory, so getInbox hands out the same object each time;
 * callers change it in place and then call saveInbox to write it back. Submitted surveys are not
 * cached: each call reads and parses the stored array again.
 */
package com.shopmetrics.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopmetrics.mobiaudit.AppSession;
import com.shopmetrics.mobiaudit.dao.Inbox;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Each profile's inbox and the surveys submitted on the phone and not yet sent to the server,
 * kept in the app's preferences across restarts.
 */
public class ProfileDatabase {

    private static ProfileDatabase instance;

    private final SharedPreferences preferences;
    private final HashMap<String, Inbox> inboxes = new HashMap<>();

    private ProfileDatabase(Context context) {
        preferences = context.getSharedPreferences("profile_database", Context.MODE_PRIVATE);
    }

    public static synchronized ProfileDatabase getInstance() {
        if (instance == null) {
            instance = new ProfileDatabase(AppSession.getContext());
        }
        return instance;
    }

    /** The profile's inbox; an empty one before its first synchronization. */
    public synchronized Inbox getInbox(String profileId) {
        Inbox inbox = inboxes.get(profileId);
        if (inbox == null) {
            // With nothing stored, "{}" parses to an inbox with no details and an empty survey
            // list.
            inbox = new Gson().fromJson(preferences.getString("inbox_" + profileId, "{}"), Inbox.class);
            inboxes.put(profileId, inbox);
        }
        return inbox;
    }

    /** Keeps the inbox; surveys new to the phone get a local id, known ones keep theirs. */
    public synchronized void setInbox(String profileId, Inbox inbox) {
        Inbox known = getInbox(profileId);
        for (Survey survey : inbox.getSurveys()) {
            if (survey.id == null) {
                // Matches the server id against the inbox held before, so a survey the phone
                // already knew keeps its local id. For example, a survey sent again with server id
                // 42 reuses the local id it got at its first sync, and a survey not found gets a
                // fresh UUID.
                Survey same = known.getSurveyByServerId(survey.serverId);
                survey.id = same != null ? same.id : UUID.randomUUID().toString();
            }
        }
        // The new inbox replaces the cached one, so surveys the server no longer sends drop out.
        inboxes.put(profileId, inbox);
        saveInbox(profileId);
    }

    public synchronized void saveInbox(String profileId) {
        // commit writes synchronously, so the inbox is on disk when this returns.
        preferences.edit().putString("inbox_" + profileId, new Gson().toJson(getInbox(profileId))).commit();
    }

    public synchronized ArrayList<Survey> getSubmittedSurveys(String profileId) {
        return new Gson().fromJson(preferences.getString("submitted_" + profileId, "[]"),
                new TypeToken<ArrayList<Survey>>() {}.getType());
    }

    public synchronized void setSubmittedSurveys(String profileId, List<Survey> surveys) {
        preferences.edit().putString("submitted_" + profileId, new Gson().toJson(surveys)).commit();
    }

    /** Marks the active profile's surveys as submitted, to be sent at the next synchronization. */
    public synchronized void submitSurveys(List<Survey> surveys) {
        // Needs an active profile, because getActiveProfile returns null when none is set.
        Profile profile = ProfileStore.getInstance().getActiveProfile();
        ArrayList<Survey> submitted = getSubmittedSurveys(profile.getId());
        // Appends without checking for duplicates, so the same survey submitted twice is stored
        // twice.
        submitted.addAll(surveys);
        setSubmittedSurveys(profile.getId(), submitted);
    }

    public synchronized boolean hasUnsynchronizedData(String profileId) {
        return !getSubmittedSurveys(profileId).isEmpty();
    }
}
