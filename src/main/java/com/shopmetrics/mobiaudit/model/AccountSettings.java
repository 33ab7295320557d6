/*
 * Lazily makes one shared instance over the private account_settings preferences file and writes
 * each value under its own key. The setters use apply, so they return at once and the write
 * reaches disk in the background; nothing here reads the values back.
 */
package com.shopmetrics.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.shopmetrics.mobiaudit.AppSession;

/**
 * The account's language, country and server url, kept in the app's preferences.
 */
public class AccountSettings {

    private static AccountSettings instance;

    private final SharedPreferences preferences;

    private AccountSettings(Context context) {
        preferences = context.getSharedPreferences("account_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AccountSettings getInstance() {
        // getInstance is synchronized, so two threads can't both see null and build two instances.
        if (instance == null) {
            instance = new AccountSettings(AppSession.getContext());
        }
        return instance;
    }

    public void setLanguage(String language) {
        preferences.edit().putString("language", language).apply();
    }

    public void setCountry(String country) {
        preferences.edit().putString("country", country).apply();
    }

    public void setServerUrl(String serverUrl) {
        preferences.edit().putString("serverUrl", serverUrl).apply();
    }
}
