/*
 * Calls the profiles JavaScript bridge on the main activity's WebView and checks the script
 * answers, the profile store and the screens that open. Each test starts with ann active on a stub
 * server. answer runs the main looper and reads the last script; waitFor polls for work done off
 * the main thread. The OAuth test registers a fake browser and then plays the browser's part
 * itself in signIn: it calls the stub server's authorization endpoint as cid and feeds the
 * redirect back as the activity result, optionally with its code replaced.
 */
package app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.dao.Inbox;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.ProfileDatabase;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilesBridgeTest {

    private StubServer server;
    private ProfileStore store;
    private MobiAudit activity;
    private WebView webView;
    private ProfilesBridge bridge;

    @Before
    public void start() throws Exception {
        TestApp.reset();
        server = StubServer.start(0);
        store = ProfileStore.getInstance();
        store.setActiveProfile(store.addProfile("ann", "secret", server.getUrl()));
        activity = Robolectric.setupActivity(MobiAudit.class);
        webView = activity.getWebFragment().getWebView();
        bridge = (ProfilesBridge) shadowOf(webView).getJavascriptInterface("ProfilesBridgeAPI");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Runs every pending main-thread task so the bridge's answer has been evaluated before it is
     * read.
     */
    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then fails through the final
        // assertion if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void addActivatesTheProfileAndDetailsComeFromItsInbox() {
        bridge.add(1, "bob", "pw", "https://other");
        // A successful add answers with call id 1 and no error or value, activates the new profile
        // and loads its URL.
        assertTrue(answer().contains("(\"ProfilesBridgeAPI\", 1, null, null)"));
        assertEquals("bob", store.getActiveProfile().getUsername());
        assertEquals("https://other", shadowOf(activity.getWebFragment().getWebView()).getLastLoadedUrl());

        // The same user and URL again replaces the password instead of adding a profile, so the
        // count stays at 2, ann and bob.
        bridge.add(2, "bob", "new", "https://other");
        bridge.getCount(3);
        assertTrue(answer().contains("3, null, \"2\")"));
        assertEquals("new", store.getActiveProfile().getPassword());

        // The inbox field fName comes back as firstName; lastName, absent from the inbox, comes
        // back as null.
        ProfileDatabase.getInstance().setInbox(store.getActiveProfile().getId(),
                new Gson().fromJson("{inboxDetails:{fName:'Bob',login:'bob'}}", Inbox.class));
        bridge.getActiveProfileDetails(4);
        assertTrue(answer().contains("\\\"firstName\\\":\\\"Bob\\\",\\\"lastName\\\":null"));

        // A password of only a space counts as empty.
        bridge.add(5, "bob", " ", "https://other");
        assertTrue(answer().contains("\"code\":\"ERROR_ALL_FIELDS_REQUIRED\""));
    }

    @Test
    public void changePasswordDropsTheSessionAndReopens() {
        store.getActiveProfile().setCookieStore("session=1");
        bridge.changePassword(1, "changed");
        // Changing the password answers "true" and drops the stored cookies.
        assertTrue(answer().contains("1, null, \"true\")"));
        assertEquals("changed", store.getActiveProfile().getPassword());
        assertNull(store.getActiveProfile().getCookieStore());
    }

    @Test
    public void logoutRemovesTheProfileAndOpensTheUrlOrTheSwitcher() {
        // A logout with a url setting removes the profile and loads that url.
        bridge.logout(1, "{\"url\":\"https://bye\"}");
        answer();
        assertEquals(0, store.getProfileCount());
        assertEquals("https://bye", shadowOf(activity.getWebFragment().getWebView()).getLastLoadedUrl());

        // The string "undefined" stands for no settings; with no active profile left, the call
        // answers with an error.
        bridge.logout(2, "undefined");
        assertTrue(answer().contains("\"code\":\"ERROR_NO_ACTIVE_PROFILE\""));

        store.addProfile("cid", "secret", server.getUrl());
        store.setActiveProfile(store.addProfile("ann", "secret", server.getUrl()));
        // With another profile still stored, logout shows the switcher as the only dialog and no
        // page.
        bridge.logout(3, null);
        answer();
        assertEquals(1, store.getProfileCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(activity.getWebFragment());
    }

    @Test
    public void showSwitcherOpensTheSwitcherOrTheAddProfileScreen() {
        bridge.showSwitcher(1);
        answer();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher"));

        // With no profile left, showSwitcher opens the add-profile screen instead.
        store.deleteProfile(store.getActiveProfile().getId());
        bridge.showSwitcher(2);
        answer();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.shopmetrics.mobiaudit.R.id.container)
                instanceof app.profile.AddProfileFragment);
    }

    @Test
    public void addWithOAuthSignsInAtTheSiteAndAddsItsProfile() throws Exception {
        // A blank url is refused before any network use.
        bridge.addWithOAuth(1, "{\"url\":\" \"}");
        assertTrue(answer().contains("1, {\"code\":\"ERROR_ALL_FIELDS_REQUIRED\""));

        // The url of a server that has already stopped makes the sign-in fail in the background,
        // so the error is awaited.
        StubServer stopped = StubServer.start(0);
        stopped.stop();
        bridge.addWithOAuth(2, "{\"url\":\"" + stopped.getUrl() + "\"}");
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("2, {\"code\""));

        // A fake browser is registered as an http and https viewer, with a package signature, so
        // that a sign-in has a browser activity to start.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("org.example.browser").signatures =
                new Signature[] {new Signature("00")};
        ShadowActivity shadow = shadowOf(activity);
        // A cancelled sign-in was started with request code 3333 and answers with an error.
        assertEquals(3333, signIn(3, shadow, null).requestCode);
        assertTrue(answer().contains("3, {\"code\""));
        // Replacing the code with "rejected" makes the rest of the sign-in fail, which is reported
        // as an error.
        signIn(4, shadow, "rejected");
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("4, {\"code\""));

        // With the real code, the account cid at the stub server is added as a second profile,
        // activated and opened.
        signIn(5, shadow, "");
        waitFor(() -> store.getProfileCount() == 2);
        Profile signedIn = store.getActiveProfile();
        assertEquals("cid", signedIn.getUsername());
        assertEquals(server.getUrl(), signedIn.getUrl());
        assertEquals(server.getUrl(), shadowOf(activity.getWebFragment().getWebView()).getLastLoadedUrl());
        // A second sign-in of the same user at the same site takes the stored profile.
        store.setActiveProfile(store.getProfiles().get(0).getId());
        signIn(6, shadow, "");
        waitFor(() -> store.isActive(signedIn));
        assertEquals(2, store.getProfileCount());
    }

    /**
     * Starts the sign-in; as the browser, cancels it (null) or signs cid in at the authorization
     * endpoint and hands the redirect back, its code swapped for the given one when not empty.
     */
    private ShadowActivity.IntentForResult signIn(int call, ShadowActivity shadow, String code) throws Exception {
        bridge.addWithOAuth(call, "{\"url\":\"" + server.getUrl() + "\"}");
        // The browser is started in the background, so the test waits until the start is recorded.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (code == null) {
            // Cancelling hands back the standard user-cancelled error as the result.
            shadow.receiveResult(started.intent, Activity.RESULT_CANCELED,
                    AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent());
            return started;
        }
        // The request the app built is read back from the started intent's "authRequest" extra.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(
                started.intent.getStringExtra("authRequest"));
        HttpURLConnection signIn = (HttpURLConnection) new URL(request.toUri().toString()).openConnection();
        // Redirects are not followed, so the Location header holding the redirect with its code
        // can be read.
        signIn.setInstanceFollowRedirects(false);
        signIn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("cid:secret".getBytes()));
        String redirect = signIn.getHeaderField("Location");
        // Only the first code value is replaced. For example, ...?code=abc&state=x with "rejected"
        // becomes ...?code=rejected&state=x.
        Uri uri = Uri.parse(code.isEmpty() ? redirect : redirect.replaceFirst("code=[^&]*", "code=" + code));
        // The response is built against the original request, so it carries that request's details
        // back to the app.
        Intent result = new AuthorizationResponse.Builder(request).fromUri(uri).build().toIntent();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
        return started;
    }
}
