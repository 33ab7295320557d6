/*
 * Starts the app activity under three stored-profile states and checks which screen it opens on:
 * the add-profile screen with none stored, a profile switcher with profiles stored but none
 * active, and the active profile's page otherwise. Each test begins from the cleared singletons
 * that TestApp.reset builds, then puts profiles into ProfileStore before the activity is created,
 * because the starting screen is decided while the activity is set up.
 */
package com.shopmetrics.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.profile.AddProfileFragment;

import com.shopmetrics.mobiaudit.model.ProfileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void reset() {
        // Must run before any activity is built, or the singletons and the session would still
        // hold the previous test's application.
        TestApp.reset();
    }

    /** With no profile stored the app starts on the add-profile screen; prints what it holds. */
    @Test
    public void startsOnTheAddProfileScreen() {
        // setupActivity runs create, start and resume, so the fragment in the container has
        // already been committed when it is looked up.
        MobiAudit activity = Robolectric.setupActivity(MobiAudit.class);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddProfileFragment);
        System.out.println("Screen: " + activity.getTitle());
        // Only prints, and asserts nothing, so a layout change here never fails the test.
        print(activity.findViewById(R.id.container));
    }

    /**
     * Walks the view tree depth first and prints each shown TextView with its text and hint;
     * hidden text views and views that are neither TextView nor ViewGroup are skipped.
     */
    private static void print(View view) {
        // A TextView is matched before ViewGroup, so a text view that is also a group prints
        // itself and its children are not visited.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + " [" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Profiles stored, none active: no page, no menu to edit, and the switcher stays until one is
     * picked, its title at the dialog's width, also once the screen turned.
     */
    @Test
    public void startsOnTheSwitcherWhenNoProfileIsActive() {
        ProfileStore.getInstance().addProfile("ann", "pw", "https://localhost:8443");
        ActivityController<MobiAudit> controller = Robolectric.buildActivity(MobiAudit.class).setup();
        MobiAudit activity = controller.get();
        assertNull(activity.getWebFragment());
        // With no profile active, the options menu has no edit-profile item, and findItem returns
        // null.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.button_edit_profile_opt));
        assertSwitcherShown(activity);
        // Recreating the activity stands in for a turned screen; the switcher has to come back
        // with the same state.
        controller.recreate();
        assertSwitcherShown(controller.get());
    }

    private static void assertSwitcherShown(MobiAudit activity) {
        // The dialog is shown by work posted to the main looper, so the looper is drained before
        // the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment switcher = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher");
        // Not cancelable, so the user can't dismiss the dialog and leave the app with no profile
        // chosen.
        assertFalse(switcher.isCancelable());
        assertEquals(288, switcher.getDialog().findViewById(R.id.dialogTitle).getWidth());
    }

    @Test
    public void startsOnTheActiveProfilesPageWithEveryBridgeRegistered() {
        ProfileStore store = ProfileStore.getInstance();
        store.setActiveProfile(store.addProfile("ann", "pw", "https://localhost:8443"));
        MobiAudit activity = Robolectric.setupActivity(MobiAudit.class);
        WebView webView = activity.getWebFragment().getWebView();
        // The name strings are the keys the page uses to reach each bridge, so renaming one on the
        // app side fails here.
        for (String name : new String[] {"StorageBridgeAPI", "StorageBridgeAPI2", "ProfilesBridgeAPI", "InboxBridgeAPI",
                "AppSynchronizationBridgeAPI", "GeoLocationBridgeApi", "NativeMapBridgeAPI"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        // The WebView's last loaded URL has to be exactly the stored URL of the active profile.
        assertEquals("https://localhost:8443", shadowOf(webView).getLastLoadedUrl());
    }
}
