package com.shopmetrics.mobiaudit;

import android.content.Context;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * What the running app holds for its whole session: the application context, state shared
 * between screens, and whether the tour is on.
 */
public class AppSession {

    private static AppSession instance;
    private static Context context;
    private static boolean tourMode;

    private final HashMap<String, Object> sharedState = new HashMap<>();

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public HashMap<String, Object> getSharedState() {
        return sharedState;
    }

    public static void loadDatabaseLibraries(Context context) {
        SQLiteDatabase.loadLibs(context);
    }

    /** A dialog that reads the profiles' databases is about to be made: their libraries are loaded. */
    public void prepareDialog() {
        loadDatabaseLibraries(context);
    }

    /** Notes in the shared state that a profile screen (add or edit) was opened. */
    public void onProfileScreenOpened() {
        sharedState.put("profileScreenOpened", Boolean.TRUE);
    }

    public static boolean isTourMode() {
        return tourMode;
    }

    public static void setTourMode(boolean on) {
        tourMode = on;
    }
}
