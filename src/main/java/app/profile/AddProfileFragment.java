/*
 * Collects a username, password and server URL, checks them, and confirms them with the server
 * before it stores a new profile. A submission starts from the menu add item or from the
 * enter/done key on the URL field. Both go to startSync, which uses the syncing flag to let only
 * one submission run at a time. validateAndSubmit rejects tour mode, empty fields and URLs that
 * fail isValidUrl, turns the URL into an https address, and passes it to syncProfile, whose
 * background task fetches the inbox. A usable inbox is saved to the account settings and an ad is
 * shown; the profile is created only when the ad completes.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.shopmetrics.mobiaudit.AppSession;
import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.dao.Inbox;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.AccountSettings;
import com.shopmetrics.mobiaudit.model.Analytics;
import com.shopmetrics.mobiaudit.model.ProfileStore;
import com.shopmetrics.mobiaudit.model.SessionManager;
import com.shopmetrics.mobiaudit.tracking.GeoTrackingService;

import inbox.InboxRouter;
import ui.LoadingDialog;
import ui.MessageDialog;
import ui.ScreenInfo;
import ui.ScreenTitleProvider;
import localization.StringCatalog;
import listeners.AdCompletionListener;
import api.ProfileApi;
import json.JsonMapper;
import errors.ErrorType;

import java.util.UUID;

public class AddProfileFragment extends Fragment implements ScreenInfo, ScreenTitleProvider {

	/**
	 * Inflated in onCreateView; every form field is looked up through it, so the submit methods
	 * need the view to exist.
	 */
	View rootView;

	private FormFieldBinder formBinder;

	/**
	 * True from the start of a submission until it fails, InboxRouter takes the inbox, onPause
	 * cancels the task, or the profile is created; while it is true, startSync ignores new
	 * requests.
	 */
	private boolean syncing;

	private boolean firstProfile;

	/**
	 * Kept so that onPause can cancel a sync that is still running.
	 */
	private AsyncTask<Void, Void, String> syncTask;

	/**
	 * Assigned only when no profiles exist yet, so it stays null otherwise; hideProgress and
	 * showProgress check for that.
	 */
	private View progressOverlay;

	/**
	 * Pixel difference between the root view height and the content height above which the soft
	 * keyboard counts as open.
	 */
	private int keyboardThreshold;

	/**
	 * One-shot flag that the next createProfile reads and clears, marking only that profile.
	 */
	private boolean demoPending;

	/**
	 * Argument key for a username that onCreateView writes straight into the username field.
	 */
	public static String usernamePrefillArgKey = "ARG_USERNAME_PREFILL";

	/**
	 * Argument key for a URL that onCreateView passes to the form binder instead of writing it
	 * into the field.
	 */
	public static String urlPrefillArgKey = "ARG_URL_PREFILL";

	/**
	 * Text comes from StringCatalog by key, not from Android resources, so the keys only look like
	 * resource names.
	 */
	private String getMyString(String stringKey) {

		return StringCatalog.getInstance().getString(stringKey);

	}

	private void setupLayoutStrings(View root) {

		((EditText) root.findViewById(R.id.username_edittext)).setHint(getMyString("R.string.hint_username"));

		((EditText) root.findViewById(R.id.password_edittext)).setHint(getMyString("R.string.hint_password"));

		((EditText) root.findViewById(R.id.url_edittext)).setHint(getMyString("R.string.hint_server_url"));

		((TextView) root.findViewById(R.id.tourModeHintTextView)).setText(getMyString("R.string.message_add_profile_take_a_tour"));

		((Button) root.findViewById(R.id.tourModeBtn)).setText(getMyString("R.string.title_tour_mode"));

	}

	private void updateMenuTitles(Menu menu) {

		menu.findItem(R.id.button_instructions_opt).setTitle(getMyString("R.string.button_instructions"));

		menu.findItem(R.id.button_add_opt).setTitle(getMyString("R.string.button_add"));

	}

	/**
	 * Not cancelable, so the user cannot dismiss it while a sync runs; the tag is how
	 * dismissLoadingDialog finds it again.
	 */
	public void showLoadingDialog(String message) {

		LoadingDialog dialog = new LoadingDialog();

		dialog.setMessage(message);

		dialog.setCancelable(false);

		dialog.show(requireActivity().getSupportFragmentManager(), "DIALOG_LOADING");

	}

	/**
	 * Uses dismissAllowingStateLoss so it still works after state is saved, as from onPause or a
	 * late onPostExecute; exceptions, such as requireActivity failing once the fragment is
	 * detached, are printed and swallowed.
	 */
	public void dismissLoadingDialog() {

		try {

			LoadingDialog dialog = (LoadingDialog) requireActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");

			if (dialog != null) {

				dialog.dismissAllowingStateLoss();

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	private void startSync() {

		if (syncing) {

			return;

		}

		syncing = true;

		// validateAndSubmit returns true only after syncProfile has started, and from then on the
		// async result is what clears the flag.
		boolean validSync = validateAndSubmit();

		if (!validSync) {

			syncing = false;

		}

	}

	/**
	 * Each rejection shows its own dialog and returns false; isValidUrl shows its own dialog too.
	 * True means a network sync is now under way.
	 */
	private boolean validateAndSubmit() {

		if (AppSession.isTourMode()) {

			FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

			MessageDialog dialog = MessageDialog.newInstance();

			dialog.setTitle(getMyString("R.string.title_warning"));
			dialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
			dialog.setButtonText(getMyString("R.string.button_ok"));

			dialog.show(fragmentManager, "dialog");

			return false;

		}

		if (rootView != null) {

			// Hides the keyboard before any dialog or loading screen appears.
			InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);

		}

		String username = ((EditText) rootView.findViewById(R.id.username_edittext)).getText().toString();

		String password = ((EditText) rootView.findViewById(R.id.password_edittext)).getText().toString();

		String serverUrl = ((EditText) rootView.findViewById(R.id.url_edittext)).getText().toString();

		if (username.length() == 0 || password.length() == 0 || serverUrl.length() == 0) {

			FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

			MessageDialog dialog = MessageDialog.newInstance();

			dialog.setTitle(getMyString("R.string.title_all_fileds_required"));
			dialog.setMessage(getMyString("R.string.message_all_fields_required"));
			dialog.setButtonText(getMyString("R.string.button_ok"));

			dialog.show(fragmentManager, "dialog");

			return false;

		}

		if (isValidUrl(serverUrl, (MobiAudit) requireActivity()) == false) {

			return false;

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

		syncProfile(username, password, finalUrl);

		return true;

	}

	/**
	 * The AsyncTask builds the profile and fetches the inbox on a worker thread; onPostExecute
	 * then runs on the main thread to classify the response.
	 */
	@SuppressLint("NewApi")
	private void syncProfile(final String username, final String password, final String url) {

		showLoadingDialog(getMyString("R.string.message_loading"));

		syncTask = new AsyncTask<Void, Void, String>() {
			// Kept from doInBackground so that InboxRouter gets the same profile the request used.
			private Profile profile;

			@Override
			protected String doInBackground(Void... params) {
				profile = new Profile(username, password, url);
				return ProfileApi.fetchInbox(profile);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(final String responceString) {
				dismissLoadingDialog();

				// A null response is treated as a connection failure.
				if (responceString == null) {
					showErrorDialog(getMyString("R.string.sync_unable_to_connect_to_server") + " " + getMyString("R.string.sync_try_again"),
							ErrorType.CONNECTION_FAILED);
					syncing = false;
				} else if (responceString.indexOf("authenticationFailure") > -1) {

					// Blocked accounts are checked before plain wrong-password failures. Inside
					// that case a forced password change gets its own message, so
					// "authenticationFailure AccountBlocked ForcePasswordChange" shows the
					// force-change text.
					if (responceString.indexOf("AccountBlocked") > -1) {
						if (responceString.contains("ForcePasswordChange")) {
							AddProfileFragment.this
									.showErrorMessage(AddProfileFragment.this.getMyString("ma_message_force_password_change_add_profile"));
						} else {
							AddProfileFragment.this.showErrorMessage(AddProfileFragment.this.getMyString("ma_message_account_blocked"));
						}
						syncing = false;
					} else {
						AddProfileFragment.this.showErrorMessage(getMyString("R.string.sync_wrong_password"));
						syncing = false;
					}
				} else {
					try {
						JsonMapper mapper = new JsonMapper();
						Inbox inbox = mapper.create().fromJson(responceString, Inbox.class);

						// When InboxRouter handles the inbox, the method returns early: no
						// settings are saved and no profile is created.
						if (InboxRouter.handleInbox(AddProfileFragment.this, profile, inbox)) {
							syncing = false;
							return;
						}

						String defaultLanguage = inbox.getInboxDetails().language;
						String defaultCountry = inbox.getInboxDetails().country;

						// Country, server URL and language are saved before the ad is shown, so
						// they are already set when the profile is created later.
						AccountSettings.getInstance().setCountry(defaultCountry);
						AccountSettings.getInstance().setServerUrl(url);
						AccountSettings.getInstance().setLanguage(defaultLanguage);

						showAdThenCreate(username, password, url);

					} catch (Exception ex) {
						// Reached when the JSON fails to parse or the inbox has no details; the
						// exception goes to the dialog with the message.
						ex.printStackTrace();

						showErrorDialog(
								getMyString("R.string.sync_sync_faild") + " " + getMyString("R.string.sync_try_again"),
								ex);
						syncing = false;
					}
				}

				super.onPostExecute(responceString);
			}
		};
		// Runs on the thread pool so the sync does not wait behind other AsyncTasks on the default
		// serial executor.
		syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void hideProgress() {

		if (progressOverlay != null) {
			progressOverlay.setVisibility(View.GONE);
		}

	}

	private void showProgress() {

		if (progressOverlay != null) {
			progressOverlay.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The listener is registered before showAd so it cannot miss completion; it unregisters itself
	 * so a later ad does not create a second profile.
	 */
	private void showAdThenCreate(final String username, final String password, final String url) {

		final MobiAudit mobiAudit = ((MobiAudit) requireActivity());

		AdCompletionListener originAdListener = new AdCompletionListener() {

			@Override
			public void onComplete() {

				createProfileAndReset(username, password, url);

				mobiAudit.setAdCompletionListener(null);

			}
		};

		mobiAudit.setAdCompletionListener(originAdListener);

		mobiAudit.showAd();
	}

	/**
	 * profileCount is read before the add, so 0 means the new profile is the first one and the
	 * start screen opens. For example, with 2 stored profiles the profile list opens instead.
	 */
	private void createProfile(String username, String password, String url) {

		int profileCount = ProfileStore.getInstance().getProfileCount();

		Profile profile = new Profile(username, password, url);
		// Each created profile gets a fresh random UUID as its id, even when the credentials match
		// an existing profile.
		profile.setId(UUID.randomUUID().toString());

		if (demoPending) {
			demoPending = false;
			profile.setMobalyticsDemo(true);
		}

		ProfileStore.getInstance().addProfile(profile);

		Analytics.logEvent(
				profile.getId(),
				"0",
				"PRF CRT",
				"Profile Created.");

		MobiAudit mobiAudit = ((MobiAudit) requireActivity());

		mobiAudit.setProfilesChanged(true);

		if (profileCount > 0) {
			mobiAudit.showProfileList();
		} else {
			mobiAudit.showStartScreen(true);
		}

		// Geo tracking is told about the change only after the store and the activity have been
		// updated.
		GeoTrackingService.onProfilesChanged();

	}

	private void showErrorMessage(String errorMessage) {
		showErrorDialog(errorMessage, null);
	}

	/**
	 * ex is null for plain messages; otherwise the dialog gets the exception along with the text.
	 */
	private void showErrorDialog(String errorMessage, Exception ex) {
		MessageDialog dialog = MessageDialog.newInstance();
		dialog.setTitle(getMyString("R.string.title_error"));
		dialog.setMessage(errorMessage);
		dialog.setException(ex);
		dialog.setButtonText(getMyString("R.string.button_ok"));
		dialog.show(requireActivity().getSupportFragmentManager(), "message_error");
	}

	/**
	 * Static so that EditProfileFragment can use it too. The pattern allows an optional http or
	 * https prefix and an alphanumeric first label. After that comes either dot- or hyphen-joined
	 * labels with an optional 1–5 digit port and path segments, or "..." right after the first
	 * label. So "acme.example.com:8443/app" and "acme..." pass, while "acme.example...",
	 * "my_site.com" and anything with spaces fail.
	 */
	public static boolean isValidUrl(String url, MobiAudit mobiAudit) {

		final String regx = "^(http:\\/\\/|https:\\/\\/|)[a-zA-Z0-9]+(([\\-\\.]{1}[a-zA-Z0-9]+)*(:[0-9]{1,5})?(\\/[a-zA-Z0-9\\-\\_]*)*|\\.\\.\\.)$";

		if (!url.matches(regx)) {

			FragmentManager fragmentManager = mobiAudit.getSupportFragmentManager();

			MessageDialog dialog = MessageDialog.newInstance();

			dialog.setTitle(StringCatalog.getInstance().getString("title_error"));

			dialog.setMessage(StringCatalog.getInstance().getString("ma_sync_wrong_url"));

			String okstr = StringCatalog.getInstance().getString("R.string.button_ok");

			dialog.setButtonText(okstr);

			dialog.show(fragmentManager, "dialog");

			return false;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Titles are set before the instructions item is removed, because updateMenuTitles looks that
	 * item up with findItem.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_add_profile_activity, menu);

		updateMenuTitles(menu);

		menu.removeItem(R.id.button_instructions_opt);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The session is told that the profile screen opened before the layout is built.
		AppSession.getInstance().onProfileScreenOpened();

		rootView = inflater.inflate(R.layout.fragment_add_profile_tablet_layout, container, false);

		setupLayoutStrings(rootView);

		EditText passwordEditText = (EditText) rootView.findViewById(R.id.password_edittext);
		// Sets the password field to the default typeface, replacing the one the layout gives it.
		passwordEditText.setTypeface(Typeface.DEFAULT);

		// Fixed when the view is created: the overlay and the tour button are wired only when no
		// profile existed at that moment.
		firstProfile = (ProfileStore.getInstance().getProfileCount() == 0);

		if (firstProfile) {

			progressOverlay = rootView.findViewById(R.id.progress_overlay);
			progressOverlay.setVisibility(View.VISIBLE);

			Button tourModeBtn = (Button) rootView.findViewById(R.id.tourModeBtn);
			tourModeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					((MobiAudit) requireActivity()).startTour();

				}
			});

		}

		String passedInUrl = null;

		// Arguments are optional; each prefill key is read only when it is present.
		Bundle params = getArguments();
		if (params != null) {
			if (params.containsKey(urlPrefillArgKey)) {
				passedInUrl = params.getString(urlPrefillArgKey);
			}

			if (params.containsKey(usernamePrefillArgKey)) {
				((EditText) rootView.findViewById(R.id.username_edittext)).setText(params.getString(usernamePrefillArgKey));
			}
		}

		this.formBinder = new FormFieldBinder();

		this.formBinder.bind(rootView, this, passedInUrl);

		SessionManager.getInstance().refresh();

		// Only the URL field gets the enter/done listener, because it is the last field on the
		// form.
		setupEnterKeyListener((EditText) rootView.findViewById(R.id.url_edittext));

		setHasOptionsMenu(true);

		keyboardThreshold = getResources().getDimensionPixelSize(R.dimen.keyboardThreshold);

		final View contentView = rootView.findViewById(R.id.content_container);

		// hide the overlay while the soft keyboard takes up the screen
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// For example, if the root is 1920 px tall, the content is 1100 px and the
				// threshold is 200 px, then 820 > 200 and the overlay is hidden. Once the keyboard
				// closes the heights match again and the overlay returns.
				int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();

				if (heightDiff > keyboardThreshold) {
					hideProgress();
				} else {
					showProgress();
				}
			}
		});

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add item always calls startSync; any repeat while a sync is running is dropped
		// there.
		if (item.getItemId() == R.id.button_add_opt) {
			startSync();
		} else if (item.getItemId() == R.id.button_instructions_opt) {
			openInstructions();
		}

		return super.onOptionsItemSelected(item);
	}

	private void openInstructions() {

		MobiAudit ma = (MobiAudit) requireActivity();

		ma.showInstructions();

	}

	@Override
	public void onPause() {
		// A cancelled AsyncTask never reaches onPostExecute, so the loading dialog is dismissed
		// and the next submit allowed here instead.
		if (syncTask != null
				&& syncTask.getStatus() == AsyncTask.Status.RUNNING) {
			syncTask.cancel(true);
			dismissLoadingDialog();
			syncing = false;
		}

		super.onPause();
	}

	@Override
	public String getTitle() {
		return getMyString("R.string.title_add_profile");
	}

	@Override
	public int getFragmentId() {
		return 32;
	}

	/**
	 * Fires on an ENTER key-down event or on the IME done action. It returns false so the default
	 * editor handling still runs after the submit starts.
	 */
	private void setupEnterKeyListener(EditText textBox) {

		textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {

					startSync();

				}

				return false;
			}
		});
	}

	/**
	 * Runs from the ad completion listener; this is the only success path that clears the syncing
	 * flag.
	 */
	private void createProfileAndReset(String username, String password, String url) {
		createProfile(username, password, url);
		syncing = false;
	}

}
