/*
 * Clears the app's static singletons by reflection and points the session at the application
 * Robolectric made for the current test, so no test sees state from the one before it.
 */
package com.shopmetrics.mobiaudit;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives each test a new application, while the app's singletons are static: each test
 * starts with them cleared and the session pointed at its own application.
 */
public final class TestApp {

    /**
     * Each class listed has to declare a static field named instance; a class or field that can't
     * be found stops reset with an IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.shopmetrics.mobiaudit.AppSession",
            "com.shopmetrics.mobiaudit.model.ProfileStore",
            "com.shopmetrics.mobiaudit.model.ProfileDatabase",
            "com.shopmetrics.mobiaudit.model.SyncService",
            "sync.SyncController",
            "com.shopmetrics.mobiaudit.model.AccountSettings",
    };

    private TestApp() {
    }

    public static void reset() {
        for (String name : SINGLETONS) {
            try {
                // Class.forName also initializes the class when it is loaded for the first time.
                java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                // Passing null as the target is what writes a static field.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Tour mode is turned off before init, so the session is never set up with tour mode
        // carried over from an earlier test.
        AppSession.setTourMode(false);
        AppSession.init(RuntimeEnvironment.getApplication());
    }
}
