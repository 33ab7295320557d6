/*
 * Holds what the server sent for one profile: the user's details and its list of surveys. The
 * lookups by local id and by server id build a fresh map from the list on every call, so they
 * always match the current list, at the cost of one full pass per lookup. removeSurvey changes the
 * same list that getSurveys hands out.
 */
package com.shopmetrics.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A profile's inbox: the user's details and the surveys assigned to them.
 */
public class Inbox {

    /** The user's details as the server knows them. */
    public static class InboxDetails {
        public String fName;
        public String lName;
        public String email;
        public String language;
        public String login;
        public String country;
    }

    public InboxDetails inboxDetails;
    /**
     * Set here so that an inbox read from "{}" still has an empty list rather than none.
     */
    private ArrayList<Survey> surveys = new ArrayList<>();

    public InboxDetails getInboxDetails() {
        return inboxDetails;
    }

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    public HashMap<String, Survey> getSurveysById() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey survey : surveys) {
            // When two surveys share an id, the later one in the list wins; a null id becomes a
            // null key.
            map.put(survey.id, survey);
        }
        return map;
    }

    public HashMap<String, Survey> getSurveysByServerSurveyId() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey survey : surveys) {
            map.put(survey.serverId, survey);
        }
        return map;
    }

    public Survey getSurveyById(String id) {
        return getSurveysById().get(id);
    }

    public Survey getSurveyByServerId(String serverId) {
        return getSurveysByServerSurveyId().get(serverId);
    }

    public void removeSurvey(Survey survey) {
        surveys.remove(survey);
    }
}
