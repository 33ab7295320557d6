package app.survey;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.dao.Survey;
import com.shopmetrics.mobiaudit.model.ProfileDatabase;

import java.util.Collections;

/**
 * The survey screen: shows the survey in the display mode and swipe setting kept in the
 * preferences. Completing it stores it with the surveys the next synchronization sends, returns to
 * the page and tells the activity.
 */
public class SurveyFragment extends Fragment {

    public static SurveyFragment newInstance(Survey survey) {
        Bundle arguments = new Bundle();
        arguments.putString("profileId", survey.getProfile().getId());
        arguments.putString("surveyId", survey.id);
        SurveyFragment fragment = new SurveyFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_survey, container, false);
        final Survey survey = ProfileDatabase.getInstance().getInbox(getArguments().getString("profileId"))
                .getSurveyById(getArguments().getString("surveyId"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        ((TextView) root.findViewById(R.id.survey_title)).setText(survey.title);
        ((TextView) root.findViewById(R.id.survey_settings)).setText(getString(R.string.survey_settings,
                preferences.getString("pref_survey_display", getString(R.string.pref_survey_display_default)),
                preferences.getBoolean("pref_swipes", true)));
        root.findViewById(R.id.survey_complete).setOnClickListener(view -> {
            ProfileDatabase.getInstance().submitSurveys(Collections.singletonList(survey));
            requireFragmentManager().popBackStack();
            ((MobiAudit) requireActivity()).onSurveyCompleted();
        });
        return root;
    }
}
