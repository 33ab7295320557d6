/*
 * Exposes the active profile's survey inbox to WebView JavaScript through @JavascriptInterface
 * methods that list, open, accept, decline and submit surveys. Each method gets the active profile
 * from ProfileStore and its Inbox from ProfileDatabase, and tries an id first as a server id and
 * then as a local id. Methods that change the inbox then call SyncService.onInboxChanged. Opening
 * a survey parses an optional JSON configuration, stores display mode and swipe preferences, and
 * then hands the survey to MobiAudit through runOnMainThread. Survey completion and list updates
 * come back as the events "Inbox.SurveyCompletionFinish" and "Inbox.SurveyListUpdate", each with
 * an empty payload.
 */
package app.bridge.inbox;

import bridge.ApiCall;
import bridge.ApiException;
import bridge.BridgeBase;
import bridge.BridgeContext;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.dao.Inbox;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.dao.Survey;
import com.shopmetrics.mobiaudit.model.ProfileDatabase;
import com.shopmetrics.mobiaudit.model.ProfileStore;
import com.shopmetrics.mobiaudit.model.SyncService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

import com.google.gson.Gson;

public class InboxBridge extends BridgeBase implements SyncService.SyncListener {

    private final MobiAudit mobiAudit;

    final private Runnable completionListener;

    public InboxBridge(BridgeContext context, MobiAudit mobiAudit) {
        super(context);
        this.mobiAudit = mobiAudit;

        completionListener = new Runnable() {
            @Override
            public void run() {
                onSurveyCompleted();
            }
        };
        // Registered in the constructor, so survey completion reaches this bridge only once it
        // exists; the Runnable only forwards to onSurveyCompleted.
        mobiAudit.setSurveyCompletionListener(completionListener);

    }

    /**
     * Writes "pref_survey_display" only when it differs from the stored value, which falls back to
     * the pref_survey_display_default resource when unset; commit writes synchronously, so the
     * value is stored before openSurvey posts the open.
     */
    private void setSurveyDisplayMode(String surveyDisplayMode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mobiAudit);
        String currentSurveyDisplayMode = sp.getString("pref_survey_display", mobiAudit.getString(R.string.pref_survey_display_default));
        if (!currentSurveyDisplayMode.equals(surveyDisplayMode)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pref_survey_display", surveyDisplayMode);
            editor.commit();
        }
    }

    /**
     * Same pattern for "pref_swipes", whose unset value counts as true; for example, stored true
     * and requested true means no write.
     */
    private void setSwipesEnabled(boolean swipesEnabled) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mobiAudit);
        boolean currentSwipesEnabled = sp.getBoolean("pref_swipes", true);
        if (currentSwipesEnabled != swipesEnabled) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("pref_swipes", swipesEnabled);
            editor.commit();
        }
    }

    /**
     * Returns null when the id matches neither a server id nor a local id; only the active
     * profile's inbox is searched.
     */
    private Survey findSurvey(String surveyId) {
        Profile profile = ProfileStore.getInstance().getActiveProfile();
        Inbox inbox = ProfileDatabase.getInstance().getInbox(profile.getId());
        Survey survey = inbox.getSurveyByServerId(surveyId);
        if (survey == null) {
            survey = inbox.getSurveyById(surveyId);
        }
        return survey;
    }

    private void onSurveyCompleted() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                sendEvent("Inbox.SurveyCompletionFinish", "");
            }
        });
    }

    /**
     * SyncService.SyncListener callback; like onSurveyCompleted, it emits its event through
     * runOnMainThread.
     */
    @Override
    public void onSurveyListUpdated() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                sendEvent("Inbox.SurveyListUpdate", "");
            }
        });
    }

    /**
     * A null surveyIds makes the two-argument getSurveys return every survey in the inbox.
     */
    @JavascriptInterface
    public void getSurveys(final int callback) {
        getSurveys(callback, null);
    }

    @Override
    public String getName() {
        return "InboxBridgeAPI";
    }

    @Override
    public String getVersion() {
        return "1.0.1";
    }

    @Override
    public int getVersionCode() {
        return 10001;
    }

    /**
     * A null configuration means display mode "question" and swipes on, and these are written to
     * preferences.
     */
    @JavascriptInterface
    public void openSurvey(int callback, String surveyId, String title) {
        openSurvey(callback, surveyId, title, null);
    }

    @JavascriptInterface
    public void openSurveyWithConfig(final int callback, final String surveyId, final String title, final String configuration) {
        openSurvey(callback, surveyId, title, configuration);
    }

    /**
     * When no survey matches, the callback gets an ApiException with code ERROR_SURVEY_NOT_FOUND;
     * otherwise acceptanceRequired is set to "0" on the found survey before SyncService is
     * notified.
     */
    @JavascriptInterface
    public void setSurveyAccepted(final int callback, String serverId) {
        Survey survey = findSurvey(serverId);
        if (survey == null) {
            sendResult(callback, new ApiException("ERROR_SURVEY_NOT_FOUND", "Survey was not found!"), null);
            return;
        }
        survey.acceptanceRequired = "0";
        SyncService.getInstance().onInboxChanged();
    }

    @JavascriptInterface
    public void setSurveyDeclined(final int callback, String surveyId) {
        // Uses the same server-then-local lookup as setSurveyAccepted; the survey is removed from
        // the active profile's inbox before SyncService is notified.
        Survey survey = findSurvey(surveyId);
        Profile profile = ProfileStore.getInstance().getActiveProfile();
        Inbox inbox = ProfileDatabase.getInstance().getInbox(profile.getId());
        inbox.removeSurvey(survey);
        SyncService.getInstance().onInboxChanged();
    }

    /**
     * Each comma-separated id is looked up as a server id first, then as a local id. The list gets
     * one entry per known id, in the order given; unknown ids are dropped.
     */
    @JavascriptInterface
    public void setSurveySubmitted(final int callback, String serverSurveyIds) {
        Profile profile = ProfileStore.getInstance().getActiveProfile();
        Inbox inbox = ProfileDatabase.getInstance().getInbox(profile.getId());

        // Both maps are fetched once before the loop; an id that is a key in both resolves to the
        // server-id entry.
        HashMap<String, Survey> surveyMapServerId = inbox.getSurveysByServerSurveyId();
        HashMap<String, Survey> surveyMap = inbox.getSurveysById();

        ArrayList<Survey> submittedSurveys = new ArrayList<Survey>();
        // split does not trim, so "a, b" looks up "a" and " b"; a repeated id adds the same survey
        // twice.
        String ids[] = serverSurveyIds.split(",");
        for (String id : ids) {
            Survey survey = surveyMapServerId.get(id);
            if (survey == null) {
                survey = surveyMap.get(id);
            }
            if (survey != null) {
                submittedSurveys.add(survey);
            }
        }
        // All found surveys go to submitSurveys in one call, even when none matched, as with "x,y"
        // and no such ids.
        ProfileDatabase.getInstance().submitSurveys(submittedSurveys);
        SyncService.getInstance().onInboxChanged();
    }

    @JavascriptInterface
    public void getSurveys(final int callback, final String surveyIds) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                Profile profile = ProfileStore.getInstance().getActiveProfile();
                Inbox inbox = ProfileDatabase.getInstance().getInbox(profile.getId());
                ArrayList<Survey> surveys = new ArrayList<>();
                // null, the empty string and the text "undefined" all select the whole inbox; any
                // other value is read as a comma-separated id list.
                if (surveyIds == null || "".equals(surveyIds) || "undefined".equals(surveyIds)) {
                    surveys = inbox.getSurveys();
                } else {
                    HashMap<String, Survey> surveyMapServerId = inbox.getSurveysByServerSurveyId();
                    HashMap<String, Survey> surveyMap = inbox.getSurveysById();

                    // Same lookup as setSurveySubmitted: server id first, then local id; unknown
                    // ids are skipped, and order and duplicates are kept.
                    String ids[] = surveyIds.split(",");
                    for (String id : ids) {
                        Survey survey = surveyMapServerId.get(id);
                        if (survey == null) {
                            survey = surveyMap.get(id);
                        }
                        if (survey != null) {
                            surveys.add(survey);
                        }
                    }
                }

                Gson jsonSerializer = new Gson();
                // call returns a JSON array of the surveys, which is "[]" when no id matched.
                return jsonSerializer.toJson(surveys);
            }
        });
    }

    @JavascriptInterface
    public void openSurvey(final int callback, final String surveyId, final String title, final String configuration) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                Profile profile = ProfileStore.getInstance().getActiveProfile();
                Inbox inbox = ProfileDatabase.getInstance().getInbox(profile.getId());
                Survey serverSurvey = inbox.getSurveyByServerId(surveyId);
                final Survey survey = serverSurvey == null ? inbox.getSurveyById(surveyId) : serverSurvey;
                survey.setProfile(profile);

                boolean practice = false;
                boolean openReplicables = false;
                String params = null;
                String displayMode = "question"; // question, section or survey
                boolean swipeNavigation = true;
                HashSet<String> displayModes = new HashSet<>();
                displayModes.add("question");
                displayModes.add("section");
                displayModes.add("survey");

                // Example: {"displayMode":"section","practice":true} gives practice true,
                // openReplicables false, params null, displayMode "section" and swipeNavigation
                // true.
                if (configuration != null) {
                    try {
                        JSONObject config = new JSONObject(configuration);

                        practice = config.optBoolean("practice", false);
                        openReplicables = config.optBoolean("openReplicables", false);
                        params = config.optString("params", null);

                        displayMode = config.optString("displayMode", "question");
                        // This exception is caught by the catch below, so an invalid displayMode
                        // such as "page" surfaces as "Could not parse parameters." with this one
                        // as its cause.
                        if (!displayModes.contains(displayMode)) throw new RuntimeException("Invalid valur for displayMode.");

                        swipeNavigation = config.optBoolean("swipeNavigation", true);

                    } catch (Exception e) {
                        // Malformed JSON and bad values both end here, before any preference is
                        // written, so a failed call leaves the stored display mode and swipe
                        // setting unchanged.
                        throw new RuntimeException("Could not parse parameters.", e);
                    }
                }

                // Runs on every open, so opening without a configuration resets the stored display
                // mode to "question" and swipes to true.
                setSurveyDisplayMode(displayMode);
                setSwipesEnabled(swipeNavigation);

                // Final copies are needed because practice, openReplicables and params are
                // reassigned above, and the anonymous Runnable can capture only final or
                // effectively final locals.
                final boolean practiceMode = practice;
                final boolean openReplicablesMode = openReplicables;
                final String paramsValue = params;

                // The open is posted and call returns null at once, so the callback's result does
                // not show whether MobiAudit opened the survey.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mobiAudit.openSurvey(survey, practiceMode, openReplicablesMode, paramsValue);
                    }
                });
                return null;
            }
        });
    }
}
