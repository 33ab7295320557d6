/*
 * Carries one survey between server, storage and page. ProfileDatabase.setInbox fills a missing
 * local id, and the profile is transient so that Gson leaves it out of the stored JSON.
 */
package com.shopmetrics.mobiaudit.dao;

/**
 * One survey of a profile's inbox, as the server sends it and the page receives it. The local id
 * is given on the phone; the server id comes from the server.
 */
public class Survey {

    public String id;
    public String serverId;
    public String title;
    /** "1" while the user must still accept the survey, "0" once accepted. */
    public String acceptanceRequired;
    private transient Profile profile;

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
