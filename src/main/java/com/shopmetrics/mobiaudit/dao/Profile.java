/*
 * Holds one account's login details and server url, plus the key for the profile's storage
 * database and the saved Cookie header. ProfileStore serializes whole instances with Gson, so
 * every non-transient field here, the password included, lands in the stored JSON. The id is not
 * set by the constructor; ProfileStore.addProfile gives it.
 */
package com.shopmetrics.mobiaudit.dao;

import java.util.UUID;

/**
 * A user's account on one server. Each profile keeps its own key for its storage database and the
 * cookies of its last session.
 */
public class Profile {

    private String id;
    private String username;
    private String password;
    private String url;
    /**
     * Made from a random UUID when the object is built; the class offers no way to change it.
     */
    private final String storageDBPassword = UUID.randomUUID().toString();
    private String cookieStore;
    private boolean mobalyticsDemo;

    public Profile(String username, String password, String url) {
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The url without its scheme, e.g. "audit.example" for "https://audit.example". */
    public String getUrlShort() {
        return url.replaceFirst("^https?://", "");
    }

    public String getStorageDBPassword() {
        return storageDBPassword;
    }

    /** The cookies kept from the profile's last session, as a Cookie header; null for none. */
    public String getCookieStore() {
        return cookieStore;
    }

    public void setCookieStore(String cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void setMobalyticsDemo(boolean mobalyticsDemo) {
        this.mobalyticsDemo = mobalyticsDemo;
    }
}
