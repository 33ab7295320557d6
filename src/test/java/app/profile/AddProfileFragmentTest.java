/*
 * Exercises the add-profile screen of the main activity against a stub server whose accounts
 * answer differently: ann signs in with "secret", bob is blocked and cid must change password.
 * submit types the three fields and chooses Add without waiting; add then polls the main looper
 * until either the web page appears, giving null, or a new message dialog is left after the
 * loading dialog has gone, giving its text. Tests cover the first profile after the tour, refusals
 * by the form, the server and tour mode, leaving the screen while the server is being asked, and
 * reusing a stored account.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.shopmetrics.mobiaudit.AppSession;
import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import localization.StringCatalog;
import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddProfileFragmentTest {

    private StubServer server;
    private MobiAudit activity;
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        store = ProfileStore.getInstance();
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(String key) {
        return StringCatalog.getInstance().getString(key);
    }

    private void submit(String username, String password, String url) {
        ((EditText) activity.findViewById(R.id.username_edittext)).setText(username);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(password);
        ((EditText) activity.findViewById(R.id.url_edittext)).setText(url);
        // Only starts the check; the server is asked in the background, so callers must wait for
        // the outcome.
        shadowOf(activity).clickMenuItem(R.id.button_add_opt);
    }

    /** Types the fields, chooses Add, and waits for the page or for a message; answers the message. */
    private String add(String username, String password, String url) throws InterruptedException {
        // The dialog shown before submitting is remembered so that only a newer one counts as the
        // answer.
        Dialog before = ShadowDialog.getLatestDialog();
        submit(username, password, url);
        // Polls up to 400 times at 25 ms, about ten seconds, before failing.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getWebFragment() != null) {
                return null;
            }
            // A new dialog only counts once the "DIALOG_LOADING" fragment has gone, so the
            // progress dialog is never taken for the message.
            if (ShadowDialog.getLatestDialog() != before
                    && activity.getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING") == null) {
                return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void addsTheFirstProfileAfterTheTourCheckedByTheServerAndOpensItsPage() throws Exception {
        activity = Robolectric.setupActivity(MobiAudit.class);
        // Tour mode opens a page without any profile; Back from it leads to the add-profile
        // screen.
        activity.findViewById(R.id.tourModeBtn).performClick();
        assertTrue(AppSession.isTourMode() && activity.getWebFragment() != null);
        activity.onBackPressed();
        assertEquals(text("title_add_profile"), activity.getTitle().toString());
        // The address is typed without a scheme but with a trailing slash; the page then loads the
        // server URL plus "/", so https was put back.
        assertEquals(null, add("ann", "secret", server.getUrl().replace("https://", "") + "/"));
        assertEquals("ann", store.getActiveProfile().getUsername());
        assertEquals(server.getUrl() + "/", shadowOf(activity.getWebFragment().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void refusesWhatTheFormOrTheServerDoesNotAccept() throws Exception {
        activity = Robolectric.setupActivity(MobiAudit.class);
        String url = server.getUrl();
        // An empty password is refused by the form itself.
        assertEquals(text("message_all_fields_required"), add("ann", "", url));
        assertEquals(text("ma_sync_wrong_url"), add("ann", "secret", "https://bad url"));
        assertEquals(text("sync_wrong_password"), add("ann", "wrong", url));
        assertEquals(text("ma_message_account_blocked"), add("bob", "secret", url));
        assertEquals(text("ma_message_force_password_change_add_profile"), add("cid", "secret", url));
        server.stop();
        // Once the server is stopped, the connection message is followed by a blank line and
        // further detail.
        assertEquals(text("sync_unable_to_connect_to_server") + " " + text("sync_try_again")
                + "\n\nThe server could not be reached.", add("ann", "secret", url));
        AppSession.setTourMode(true);
        // Tour mode refuses even an otherwise valid account, and it does so with the server
        // stopped, so this check does not depend on reaching the server.
        assertEquals(text("message_tour_opperation_not_allowed"), add("ann", "secret", url));
        assertEquals(0, store.getProfileCount());
    }

    @Test
    public void addsAgainAfterLeavingTheScreenWhileTheServerWasAsked() throws Exception {
        ActivityController<MobiAudit> screen = Robolectric.buildActivity(MobiAudit.class).setup();
        activity = screen.get();
        // Holding the server's monitor keeps the sign-in request open while the screen is paused
        // and resumed.
        synchronized (server) {
            submit("ann", "secret", server.getUrl());
            screen.pause().resume();
        }
        // After the monitor is released, adding again still succeeds and activates ann.
        assertEquals(null, add("ann", "secret", server.getUrl()));
        assertEquals("ann", store.getActiveProfile().getUsername());
    }

    @Test
    public void aSecondLoginToAStoredAccountTakesTheStoredProfile() throws Exception {
        // ann is stored with an old password so the test can show that signing in again updates
        // it.
        String id = store.addProfile("ann", "old", server.getUrl());
        store.addProfile("bob", "secret", server.getUrl());
        activity = Robolectric.setupActivity(MobiAudit.class);
        // Opens the add-profile screen while profiles already exist.
        activity.onAddProfile(null);
        assertEquals(null, add("ann", "secret", server.getUrl()));
        assertEquals(2, store.getProfileCount());
        // No third profile is created: the stored ann becomes active and takes the new password.
        assertEquals(id, store.getActiveProfile().getId());
        assertEquals("secret", store.getActiveProfile().getPassword());
    }
}
