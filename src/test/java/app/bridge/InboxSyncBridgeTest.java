/*
 * Drives the inbox and synchronization JavaScript bridges of the main activity against a local
 * stub server under Robolectric. Each test starts from a reset app with one active profile, "ann",
 * on the stub server, and takes the two bridge objects from the page's WebView by the names the
 * page uses. A bridge answers by evaluating a script in that WebView on the main looper, so the
 * helpers run the looper and then read the last evaluated script. Synchronization runs off the
 * main thread: synced polls SyncController.running while draining the looper. Holding the server's
 * monitor stalls its request handler, which lets a test act while a sync is mid-request.
 */
package app.bridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import app.bridge.inbox.InboxBridge;
import app.bridge.sync.SyncBridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;
import sync.SyncController;

@RunWith(RobolectricTestRunner.class)
public class InboxSyncBridgeTest {

    private StubServer server;
    private ProfileStore store;
    private MobiAudit activity;
    private WebView page;
    private InboxBridge inbox;
    private SyncBridge sync;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Port 0 is passed, so the server's address is always read back through getUrl rather than
        // fixed.
        server = StubServer.start(0);
        store = ProfileStore.getInstance();
        // The profile is made active before the activity is set up, so the activity opens its web
        // page and getWebFragment is not null.
        store.setActiveProfile(store.addProfile("ann", "secret", server.getUrl()));
        activity = Robolectric.setupActivity(MobiAudit.class);
        page = activity.getWebFragment().getWebView();
        // Each cast only succeeds if the page registered the interface under exactly this name.
        inbox = (InboxBridge) shadowOf(page).getJavascriptInterface("InboxBridgeAPI");
        sync = (SyncBridge) shadowOf(page).getJavascriptInterface("AppSynchronizationBridgeAPI");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main thread's tasks one by one; answers every script the page was given. */
    private String run() {
        // Tasks run one at a time because the WebView keeps only the latest evaluated script;
        // draining them all at once would lose every script but the last.
        ShadowLooper looper = shadowOf(getMainLooper());
        StringBuilder scripts = new StringBuilder();
        while (!looper.isIdle()) {
            looper.runOneTask();
            // A task that evaluates nothing appends the previous script again, so lines can
            // repeat; callers only search the text or check its end.
            scripts.append(shadowOf(page).getLastEvaluatedJavascript()).append('\n');
        }
        return scripts.toString();
    }

    /** Waits for the sync the page started; answers every script the page was given meanwhile. */
    private String synced() throws InterruptedException {
        // The do-while always drains the looper at least once, so the closing scripts of a sync
        // that already ended are still collected.
        String scripts = "";
        int i = 0;
        do {
            scripts += run();
            Thread.sleep(50);
        } while (SyncController.getInstance().running && ++i < 200);
        return scripts;
    }

    /** The arguments of the last script: bridge or event name, then call id, error, value. */
    private JsonArray last() {
        // Running every pending task first makes sure the bridge's answer has been evaluated
        // before the script is read.
        shadowOf(getMainLooper()).idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Takes the text between the first '(' after "&&" and the final two characters ");", and
        // wraps it in brackets. For a script ending in && f("InboxBridgeAPI", 5, null, null); this
        // gives the array ["InboxBridgeAPI",5,null,null].
        return JsonParser.parseString("[" + js.substring(js.indexOf('(', js.indexOf("&&")) + 1, js.length() - 2) + "]")
                .getAsJsonArray();
    }

    private JsonArray surveys(int call, String ids) {
        inbox.getSurveys(call, ids);
        // The value at index 3 is itself a JSON string holding the survey array, so it is parsed a
        // second time.
        return JsonParser.parseString(last().get(3).getAsString()).getAsJsonArray();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pageListsOpensAndCompletesSurveys() throws Exception {
        sync.start(1);
        // Waits for the first sync so that the server's inbox is stored locally before it is
        // queried.
        synced();
        inbox.getSurveys(2);
        assertEquals(2, JsonParser.parseString(last().get(3).getAsString()).getAsJsonArray().size());
        // Filtering by the server id S2 yields the survey's local id, which is then used as a
        // filter itself.
        String s2 = surveys(3, "S2").get(0).getAsJsonObject().get("id").getAsString();
        // A filter that mixes a server id, a local id and the unknown "zz" returns just the two
        // known surveys; the unknown id is dropped.
        assertEquals("[S1, S2]", serverIds(surveys(4, "S1," + s2 + ",zz")));

        // The config JSON is applied to the survey screen; the answer carries call id 5 and
        // neither an error nor a value.
        inbox.openSurveyWithConfig(5, "S1", "Store visit", "{\"displayMode\":\"section\",\"swipeNavigation\":false}");
        assertEquals("[\"InboxBridgeAPI\",5,null,null]", last().toString());
        assertEquals("Store visit", text(R.id.survey_title));
        assertEquals("Display: section, swipes: false", text(R.id.survey_settings));
        activity.findViewById(R.id.survey_complete).performClick();
        // Completing a survey sends a completion event with an empty argument instead of a call
        // answer.
        assertEquals("[\"Inbox.SurveyCompletionFinish\",\"\"]", last().toString());
        sync.hasUnsynchronizedData(6);
        assertEquals("true", last().get(3).getAsString());

        inbox.openSurvey(7, s2, "Shelf check");
        // last() is called only to run the looper so that the survey screen is shown.
        last();
        // Without a config the screen falls back to question mode with swipes on.
        assertEquals("Display: question, swipes: true", text(R.id.survey_settings));
        inbox.openSurveyWithConfig(8, "S2", "Shelf check", "{\"displayMode\":\"page\"}");
        // The display mode "page" is refused, and the error object takes the place of a value.
        assertEquals("Could not parse parameters.", last().get(2).getAsJsonObject().get("message").getAsString());
    }

    private static String serverIds(JsonArray surveys) {
        StringBuilder ids = new StringBuilder();
        // The separator is skipped for the first id because the brackets are added only
        // afterwards; the result reads like List.toString, for example "[S1, S2]".
        surveys.forEach(s -> ids.append(ids.length() == 0 ? "" : ", ").append(s.getAsJsonObject().get("serverId").getAsString()));
        return "[" + ids + "]";
    }

    @Test
    public void acceptDeclineAndSubmitChangeTheList() throws Exception {
        sync.start(1);
        synced();
        inbox.setSurveyAccepted(2, "S1");
        // Accepting a survey emits a list-update event rather than a call answer.
        assertEquals("[\"Inbox.SurveyListUpdate\",\"\"]", last().toString());
        inbox.setSurveyAccepted(8, "zz");
        // last() is called twice here; the second call finds nothing pending, so it reads the same
        // error answer again.
        assertEquals(8, last().get(1).getAsInt());
        assertEquals("ERROR_SURVEY_NOT_FOUND", last().get(2).getAsJsonObject().get("code").getAsString());
        // Once accepted, the survey reports acceptanceRequired as "0".
        assertEquals("0", surveys(3, "S1").get(0).getAsJsonObject().get("acceptanceRequired").getAsString());
        inbox.setSurveyDeclined(4, "S1");
        last();
        // A null filter lists every survey, and the declined S1 is no longer among them.
        assertEquals("[S2]", serverIds(surveys(5, null)));
        inbox.setSurveySubmitted(6, "S2");
        assertEquals("[\"Inbox.SurveyListUpdate\",\"\"]", last().toString());
        sync.hasUnsynchronizedData(7);
        assertEquals("true", last().get(3).getAsString());
    }

    @Test
    public void syncSendsSubmittedSurveysAndBringsTheInboxBack() throws Exception {
        // A second profile, bob, makes the activeProfileOnly setting matter.
        store.addProfile("bob", "secret", server.getUrl());
        sync.getStatus(1);
        assertEquals("{\"status\":\"stopped\"}", last().get(3).getAsString());
        sync.startWithSettings(2, "{\"activeProfileOnly\":true}");
        synced();
        String s2 = surveys(3, "S2").get(0).getAsJsonObject().get("id").getAsString();
        inbox.setSurveySubmitted(4, "S1,zz"); // zz names no survey: it is not queued
        last();
        sync.hasUnsynchronizedData(5);
        assertEquals("true", last().get(3).getAsString());

        String scripts;
        // While the test holds the server's monitor, the stub's request handler blocks, so the
        // sync stays in the middle of sending S1.
        synchronized (server) {
            sync.startWithSettings(6, "{\"activeProfileOnly\":true}");
            // A second start, with call id 10, is issued while the first run is still going.
            sync.startWithSettings(10, "{\"activeProfileOnly\":true}");
            // The scripts collected here include the "running" status sent while the request is
            // held.
            scripts = run();
            // S2, submitted while the server takes S1, stays queued for the next run.
            awaitRequest();
            inbox.setSurveySubmitted(11, "S2");
        }
        scripts += synced();
        // Quotes appear escaped because the status JSON travels as a string argument inside the
        // script.
        assertTrue(scripts, scripts.contains("{\\\"status\\\":\\\"running\\\"}"));
        assertTrue(scripts, scripts.contains("Inbox.SurveyListUpdate"));
        // The last script the page receives reports "stopped".
        assertTrue(scripts, scripts.endsWith("{\\\"status\\\":\\\"stopped\\\"}\");\n"));
        sync.hasUnsynchronizedData(7);
        // The S2 submitted during the run is still waiting to be sent.
        assertEquals("true", last().get(3).getAsString());
        // After the sync only S2 is left in the inbox.
        assertEquals("[S2]", serverIds(surveys(8, null)));
        // S2 keeps the same local id after being brought back by the sync.
        assertEquals(s2, surveys(9, "S2").get(0).getAsJsonObject().get("id").getAsString());
        sync.start(12);
        synced();
        sync.hasUnsynchronizedData(13);
        // The next run sends S2, which empties both the queue and the inbox.
        assertEquals("false", last().get(3).getAsString());
        assertEquals("[]", serverIds(surveys(14, null)));
    }

    /** Waits until the server's handler, held by the test, keeps a request waiting. */
    private static void awaitRequest() throws InterruptedException {
        // Looks for a thread that is BLOCKED with "handle" as its top frame, polling every 10 ms
        // for at most 500 rounds, about five seconds; on timeout it returns without failing.
        int i = 0;
        while (Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey().getState()
                == Thread.State.BLOCKED && thread.getValue()[0].getMethodName().equals("handle")) && ++i < 500) {
            Thread.sleep(10);
        }
    }

    @Test
    public void statusErrorsConflictsAndPasswordChange() throws Exception {
        sync.showProgress(1);
        // With no sync run yet, showProgress and showErrors both answer with error codes.
        assertEquals("ERROR_SYNCHRONIZATION_NOT_RUNNING", last().get(2).getAsJsonObject().get("code").getAsString());
        sync.showErrors(2);
        assertEquals("ERROR_NO_ERRORS_TO_SHOW", last().get(2).getAsJsonObject().get("code").getAsString());
        // The running flag is set directly to show that getStatus reads it, then cleared so that
        // later syncs do not seem busy.
        SyncController.getInstance().running = true;
        sync.getStatus(3);
        assertEquals("{\"status\":\"running\"}", last().get(3).getAsString());
        SyncController.getInstance().running = false;

        // The stub server treats bob as blocked and cid as needing a password change, and the
        // second ann points at an address that cannot be reached, so a full run collects three
        // kinds of error.
        store.addProfile("bob", "secret", server.getUrl());
        store.addProfile("cid", "secret", server.getUrl());
        store.addProfile("ann", "secret", "https://localhost:1");
        sync.start(4);
        assertTrue(synced().contains("AppSynchronization.ForcePasswordChangeError"));
        sync.getStatus(5);
        // Once a run has had errors, the status is "errored" until another run.
        assertEquals("{\"status\":\"errored\"}", last().get(3).getAsString());
        sync.showErrors(6);
        last();
        String errors = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The error dialog lists one message for each failing profile.
        assertTrue(errors, errors.contains("bob@") && errors.contains("AccountBlocked") && errors.contains("could not be reached"));

        // S1 is submitted twice, so the server meets a survey it already has during the next run.
        inbox.setSurveySubmitted(7, "S1,S1");
        sync.startWithSettings(8, "{\"activeProfileOnly\":true}");
        synced();
        sync.getStatus(9);
        // A run that met surveys the server already had ends "conflicted".
        assertEquals("{\"status\":\"conflicted\"}", last().get(3).getAsString());
        sync.resolveConflicts(10);
        last();
        assertEquals("The server already had some of the submitted surveys.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // What the server already had left the queue; with no active profile an active-only run ends at once.
        sync.hasUnsynchronizedData(11);
        assertEquals("false", last().get(3).getAsString());
        // Logging out leaves no active profile for the next active-only run.
        store.logout();
        sync.startWithSettings(12, "{\"activeProfileOnly\":true}");
        synced();
        sync.getStatus(13);
        assertEquals("{\"status\":\"stopped\"}", last().get(3).getAsString());
    }
}
