/*
 * Checks how the two storage bridges pick a database: global, the active profile's own, or one
 * chosen by a selector, across profile switches and logouts. V1 follows the profile the page was
 * opened for, and a new page after a switch gets new bridges. V2 picks its database on each call,
 * from the selector and the active profile. Answers are read from the last script evaluated in the
 * bridge's own WebView.
 */
package storage;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import java.lang.reflect.Field;

import app.profiles.ProfilesBridge;

import bridge.BridgeBase;
import json.JsonSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageBridgeTest {

    private ProfileStore store;
    private String id;

    /** A stored profile, not active. */
    @Before
    public void setUp() {
        TestApp.reset();
        store = ProfileStore.getInstance();
        // The profile is stored but left inactive, so each test chooses when it becomes active.
        id = store.addProfile("ann", "pw", "https://localhost:8443");
    }

    @SuppressWarnings("unchecked")
    private static <T> T bridge(MobiAudit activity, String name) {
        // The bridge is looked up again after each page change, because a new page comes with new
        // bridge objects.
        return (T) shadowOf(activity.getWebFragment().getWebView()).getJavascriptInterface(name);
    }

    /** The page with no profile active, as a logout to a url leaves it. */
    private static MobiAudit start() {
        MobiAudit activity = Robolectric.setupActivity(MobiAudit.class);
        // Opening a URL with no profile gives a page whose storage bridges use the global
        // database.
        activity.openUrl("https://localhost:8443", null);
        return activity;
    }

    private static void answered(BridgeBase bridge, int callId, String errorAndValue) {
        shadowOf(Looper.getMainLooper()).idle();
        // Each bridge answers into its own context's WebView, so the script is read from there and
        // not from a saved WebView.
        String js = shadowOf(bridge.getContext().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.endsWith(", " + callId + ", " + errorAndValue + ");"));
    }

    /** getItem answers the item as JSON text, handed to the page as a string. */
    private static String item(String value) {
        JsonSerializer json = new JsonSerializer();
        // The value is serialized to JSON text, and that text is serialized again as a string, so
        // the expected tail is the error slot null followed by the value encoded twice.
        return "null, " + json.toJson(json.toJson(value));
    }

    @Test
    public void v1KeepsGlobalAndEachProfilesItemsApart() {
        MobiAudit activity = start();
        StorageBridgeV1 global = bridge(activity, "StorageBridgeAPI");
        global.setItem(1, "k", "g");
        answered(global, 1, "null, null");
        store.setActiveProfile(id);
        activity.openActiveProfile();
        StorageBridgeV1 own = bridge(activity, "StorageBridgeAPI");
        own.getItem(2, "k");
        // The global item k is not seen from the profile's page.
        answered(own, 2, item(null));
        own.setItem(3, "k", "p");
        own.setItem(4, "j", "q");
        // removeItem removes only j, so k keeps p.
        own.removeItem(5, "j");
        own.getItem(6, "j");
        answered(own, 6, item(null));
        // A switch to another profile gives the page new bridges, on that profile's database.
        activity.onProfileSelected(null, store.addProfile("bob", "pw", "https://localhost:8443"));
        StorageBridgeV1 bob = bridge(activity, "StorageBridgeAPI");
        bob.getItem(7, "k");
        answered(bob, 7, item(null));
        bob.setItem(8, "k", "b");
        activity.onProfileSelected(null, id);
        own = bridge(activity, "StorageBridgeAPI");
        own.getItem(9, "k");
        // Switching back reopens this profile's database, and its k is still p; the other
        // profile's write to k went to its own database.
        answered(own, 9, item("p"));
        own.clear(10);
        own.getItem(11, "k");
        answered(own, 11, item(null));
        own.setItem(12, "k", "p");
        // The url's page after a logout has bridges of its own, on the global database.
        ((ProfilesBridge) bridge(activity, "ProfilesBridgeAPI")).logout(13, "{\"url\":\"https://bye.example\"}");
        shadowOf(Looper.getMainLooper()).idle();
        StorageBridgeV1 after = bridge(activity, "StorageBridgeAPI");
        after.getItem(14, "k");
        // After the logout, the page reads the global k written at the start.
        answered(after, 14, item("g"));
    }

    /**
     * Reads the bridge's private database field, so the test can check what happens to it after
     * the next selection replaces it.
     */
    private static StorageDatabase database(StorageBridgeV2 v2) throws ReflectiveOperationException {
        Field database = StorageBridgeV2.class.getDeclaredField("database");
        database.setAccessible(true);
        return (StorageDatabase) database.get(v2);
    }

    /** Each selection opens the database anew and closes the one it replaces. */
    @Test
    public void v2PicksTheDatabaseBySelector() throws Exception {
        StorageBridgeV2 v2 = bridge(start(), "StorageBridgeAPI2");
        v2.getItem(1, "k", "s", "activeProfile");
        // With no active profile, the activeProfile selector gets ERROR_NO_ACTIVE_PROFILE and no
        // value.
        answered(v2, 1, "{\"code\":\"ERROR_NO_ACTIVE_PROFILE\",\"message\":\"Active profile was not found!\"}, null");
        v2.setItem(2, "k", "g", "s", "global");
        // With no active profile, the default selector reads the global database.
        v2.getItem(3, "k", "s", "default");
        answered(v2, 3, item("g"));
        store.setActiveProfile(id);
        v2.setItem(4, "k", "p", "s", "activeProfile");
        StorageDatabase replaced = database(v2);
        // Now that a profile is active, default reads that profile's database, and the database
        // from call 4 is closed.
        v2.getItem(5, "k", "s", "default");
        answered(v2, 5, item("p"));
        // A closed database throws IllegalStateException when it is read.
        assertThrows(IllegalStateException.class, () -> replaced.getItemInStorage("k", "s"));
        v2.getItem(6, "k", "s", "global");
        answered(v2, 6, item("g"));
    }

    @Test
    public void v2MatchesOnlyItsStorageAndReadsEmptyAsNull() {
        MobiAudit page = start();
        StorageBridgeV1 v1 = bridge(page, "StorageBridgeAPI");
        StorageBridgeV2 v2 = bridge(page, "StorageBridgeAPI2");
        v1.setItem(1, "k", "v1");
        v2.getItem(2, "k", "s", "global");
        // V1 items are not visible through v2, even in the global database.
        answered(v2, 2, item(null));
        v2.setItem(3, "e", "", "s", "global");
        v2.getItem(4, "e", "s", "global");
        // A stored empty string is read back as null.
        answered(v2, 4, item(null));
        v2.setItem(5, "j", "x", "s", "global");
        v2.getItem(6, "j", "t", "global");
        answered(v2, 6, item(null));
        v2.setItem(7, "j", "y", "t", "global");
        v2.getItem(8, "j", "s", "global");
        // Items are kept per storage name, so writing j in t leaves j in s unchanged.
        answered(v2, 8, item("x"));
        v2.clear(9, "s", "global");
        v2.getItem(10, "j", "s", "global");
        answered(v2, 10, item(null));
        v1.getItem(11, "k");
        // Clearing v2's storage s leaves v1's items in place.
        answered(v1, 11, item("v1"));
    }
}
