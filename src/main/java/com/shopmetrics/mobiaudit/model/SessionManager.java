/*
 * Ends the web session by clearing the session cookies from the platform's shared WebView cookie
 * store.
 */
package com.shopmetrics.mobiaudit.model;

import android.webkit.CookieManager;

/**
 * The web session the page runs in.
 */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** Starts a new session: the session cookies of the last one are dropped. */
    public void refresh() {
        // With a null callback the removal runs without reporting back.
        CookieManager.getInstance().removeSessionCookies(null);
    }
}
