/*
 * Edits or deletes the stored profile whose id is held in the static profileId, which setProfileId
 * sets and saved state restores. onCreateView fills the fields from ProfileStore. The save item
 * checks input the same way AddProfileFragment does, including its URL check and https form, then
 * calls updateProfile. Delete goes through a confirmation alert whose static tag and listener send
 * the answer back to onClick, which removes the profile from both stores and unregisters the
 * device in the background. In tour mode both menu actions are blocked.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.shopmetrics.mobiaudit.AppSession;
import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.AccountSettings;
import com.shopmetrics.mobiaudit.model.ProfileStore;
import com.shopmetrics.mobiaudit.opportunities.OpportunitiesStore;
import com.shopmetrics.mobiaudit.tracking.GeoTrackingService;

import ui.AlertBuilder;
import ui.MessageDialog;
import ui.ScreenInfo;
import ui.ScreenTitleProvider;
import localization.StringCatalog;
import api.ProfileApi;

public class EditProfileFragment extends Fragment implements DialogInterface.OnClickListener, ScreenInfo, ScreenTitleProvider {

	View rootView;

	/**
	 * Set by confirmDelete and kept across recreation through saved state; onClick uses it to
	 * choose between deleting and updating.
	 */
	boolean deleteRequested = false;

	private FormFieldBinder formBinder;

	/**
	 * Static, so every instance shares it and it lasts through fragment recreation for as long as
	 * the process lives.
	 */
	static String profileId;

	private String getMyString(String stringKey) {

		return StringCatalog.getInstance().getString(stringKey);

	}

	private void setupLayoutStrings(View root) {

		((EditText) root.findViewById(R.id.edit_username_edittext)).setHint(getMyString("R.string.hint_username"));

		((EditText) root.findViewById(R.id.edit_password_edittext)).setHint(getMyString("R.string.hint_password"));

		((EditText) root.findViewById(R.id.url_edittext)).setHint(getMyString("R.string.hint_server_url_edit"));

	}

	private void updateMenuTitles(Menu menu) {

		menu.findItem(R.id.button_delete_opt).setTitle(getMyString("R.string.button_delete"));

		menu.findItem(R.id.button_add_opt).setTitle(getMyString("R.string.button_save"));

	}

	/**
	 * The static dialog tag is set before the alert is built so that onClick can tell this alert's
	 * answer from any other alert's.
	 */
	private void confirmDelete() {

		final AlertBuilder alert;

		final FragmentManager fm = requireActivity().getSupportFragmentManager();

		deleteRequested = true;

		AlertBuilder.setDialogTag("DIALOG_CONFIRM_DELETE_PROFILE");

		alert = AlertBuilder.newInstance();

		alert.setTitle(getMyString("R.string.title_delete_profile"));

		alert.setMessage(getMyString("R.string.message_delete_profile"));

		alert.setPositiveText(getMyString("R.string.button_confirm"));

		alert.setNegativeText(getMyString("R.string.button_cancel"));

		// The listener is static too, which is why onCreateView sets it again so a recreated
		// fragment still receives the click.
		AlertBuilder.setListener(this);

		alert.show(fm, "confirmDialog");

	}

	private void updateProfile(String username, String password, String url) {

		// Writes the edited values to the stored profile, then marks the profiles as changed and
		// returns to the list.
		ProfileStore.getInstance().updateProfile(profileId, username, password, url);

		((MobiAudit) requireActivity()).setProfilesChanged(true);

		((MobiAudit) requireActivity()).showProfileList();

		GeoTrackingService.onProfilesChanged();

	}

	/**
	 * Uses the same checks as the add screen: all three fields must be non-empty and the URL must
	 * pass isValidUrl before it is turned into an https address.
	 */
	private void saveProfile() {

		String username = ((EditText) rootView.findViewById(R.id.edit_username_edittext)).getText().toString();

		String password = ((EditText) rootView.findViewById(R.id.edit_password_edittext)).getText().toString();

		String serverUrl = ((EditText) rootView.findViewById(R.id.url_edittext)).getText().toString();

		if (username.length() == 0 || password.length() == 0 || serverUrl.length() == 0) {

			FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

			MessageDialog dialog = MessageDialog.newInstance();

			dialog.setTitle(getMyString("R.string.title_all_fileds_required"));
			dialog.setMessage(getMyString("R.string.message_all_fields_required"));
			dialog.setButtonText(getMyString("R.string.button_ok"));

			dialog.show(fragmentManager, "dialog");

			return;

		}

		if (AddProfileFragment.isValidUrl(serverUrl, (MobiAudit) requireActivity()) == false) {

			return;

		}

		String finalUrl = serverUrl;

		if (serverUrl.startsWith("http://")) {

			finalUrl = "https://" + serverUrl.substring("http://".length());

		} else if (!serverUrl.startsWith("https://")) {

			finalUrl = "https://" + serverUrl;

		}

		// a trailing "..." is completed with the default domain, keeping one dot as separator
		if (finalUrl.endsWith("...")) {

			String postfix = "fieldaudit.example";

			finalUrl = finalUrl.substring(0, finalUrl.length() - 2) + postfix;

		}

		updateProfile(username, password, finalUrl);

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(DialogInterface dialog, int buttonType) {

		// Answers are ignored unless the last tag set on AlertBuilder is the delete tag.
		if (!"DIALOG_CONFIRM_DELETE_PROFILE".equals(AlertBuilder.getDialogTag())) {

			return;

		}

		if (deleteRequested) {
			// The profile is read before deletion so the background unregister still has its data
			// after the store drops it.
			final Profile profile = ProfileStore.getInstance().getProfile(profileId);

			ProfileStore.getInstance().deleteProfile(profileId);

			OpportunitiesStore.getInstance().removeProfile(profileId);

			int count = ProfileStore.getInstance().getProfiles().size();

			// The language setting is cleared once the last profile is gone.
			if (count == 0) {

				AccountSettings.getInstance().setLanguage("");

			}

			((MobiAudit) requireActivity()).showProfileList();

			// The unregister runs on a worker thread and nothing waits for it; the profile list is
			// already on screen.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ProfileApi.unregisterDevice(profile);
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Passes the current field values straight to updateProfile.
			String username = ((EditText) rootView.findViewById(R.id.edit_username_edittext)).getText().toString();

			String password = ((EditText) rootView.findViewById(R.id.edit_password_edittext)).getText().toString();

			String serverUrl = ((EditText) rootView.findViewById(R.id.url_edittext)).getText().toString();

			updateProfile(username, password, serverUrl);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_edit_profile_activity, menu);

		updateMenuTitles(menu);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AppSession.getInstance().onProfileScreenOpened();

		setHasOptionsMenu(true);

		// Registered again on every view creation so that a confirmation alert still visible after
		// recreation reports to this instance.
		AlertBuilder.setListener(this);

		rootView = inflater.inflate(R.layout.fragment_edit_profile_tablet_layout, container, false);

		setupLayoutStrings(rootView);

		EditText passwordEditText = (EditText) rootView.findViewById(R.id.edit_password_edittext);

		passwordEditText.setTypeface(Typeface.DEFAULT);

		// The static id is restored from saved state only when it has been lost.
		if (profileId == null && savedInstanceState != null) {
			profileId = savedInstanceState.getString("profileId");
		}
		// Restored separately from the id, so that a pending delete confirmation keeps its meaning
		// after rotation.
		if (savedInstanceState != null) {
			deleteRequested = savedInstanceState.getBoolean("BUNDLEKEY_DELETING");
		}

		// Needs profileId to name an existing profile; both this call and the getProfile below use
		// the result directly.
		loadProfileFields();

		Profile profile = ProfileStore.getInstance().getProfile(profileId);

		this.formBinder = new FormFieldBinder();

		this.formBinder.bind(rootView, this, profile.getUrl());

		return rootView;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// In tour mode the warning replaces both save and delete; the item is still passed to the
		// superclass.
		if (AppSession.isTourMode()) {

			FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

			MessageDialog dialog = MessageDialog.newInstance();

			dialog.setTitle(getMyString("R.string.title_warning"));
			dialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
			dialog.setButtonText(getMyString("R.string.button_ok"));

			dialog.show(fragmentManager, "dialog");

			return super.onOptionsItemSelected(item);

		}

		if (item.getItemId() == R.id.button_add_opt) {
			saveProfile();
		} else if (item.getItemId() == R.id.button_delete_opt) {
			confirmDelete();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the static id and the delete flag so onCreateView can restore them after the process
	 * or fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("profileId", profileId);
		outState.putBoolean("BUNDLEKEY_DELETING", deleteRequested);
		super.onSaveInstanceState(outState);
	}

	public void loadProfileFields() {

		Profile profile = ProfileStore.getInstance().getProfile(profileId);

		((EditText) rootView.findViewById(R.id.edit_username_edittext)).setText(profile.getUsername());

		((EditText) rootView.findViewById(R.id.edit_password_edittext)).setText(profile.getPassword());

		((EditText) rootView.findViewById(R.id.url_edittext)).setText(profile.getUrl());

	}

	@Override
	public String getTitle() {
		return getMyString("R.string.title_edit_profile");
	}

	@Override
	public int getFragmentId() {
		return 33;
	}

	/**
	 * Writes the shared static field, so the change applies to every instance, not only this one.
	 */
	public void setProfileId(String profileId) {

		EditProfileFragment.profileId = profileId;

	}

}
