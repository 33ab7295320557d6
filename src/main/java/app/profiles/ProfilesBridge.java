/*
 * Exposes profile management to JavaScript in the web view. Each @JavascriptInterface method
 * passes an ApiCall to execute with the caller's callback id, except addWithOAuth, which hands an
 * OAuthLoginTask to executeDeferred. The calls read and change ProfileStore and throw
 * MissingFieldsException or NoActiveProfileException on bad input or state. Activity work such as
 * opening the active profile, showing the switcher or opening a URL is posted through
 * runOnMainThread. The OAuth classes reach this bridge's activity, isBlank and sendResult.
 */
package app.profiles;

import android.webkit.JavascriptInterface;

import com.shopmetrics.maj.view.WebFragment;
import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.dao.Inbox;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.ProfileDatabase;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import bridge.ApiCall;
import bridge.BridgeBase;
import bridge.BridgeContext;
import json.JsonObjectBuilder;
import json.JsonParser;

public class ProfilesBridge extends BridgeBase {

    private final ProfileStore profileStore;
    private final WebFragment webFragment;
    /**
     * Package-visible so OAuthResultCallback can start the sign-in activity from it.
     */
    final MobiAudit activity;

    public ProfilesBridge(BridgeContext context, ProfileStore profileStore, WebFragment webFragment, MobiAudit activity) {
        super(context);
        this.profileStore = profileStore;
        this.webFragment = webFragment;
        this.activity = activity;
    }

    @Override
    public String getName() {
        return "ProfilesBridgeAPI";

    }

    /**
     * True for null, empty or whitespace-only text, so "  " counts as blank; OAuthLoginTask uses
     * it too.
     */
    final boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    @JavascriptInterface
    public void add(final int callbackId, final String username, final String password, final String url) {
        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                if (ProfilesBridge.this.isBlank(username) || ProfilesBridge.this.isBlank(password) || ProfilesBridge.this.isBlank(url)) {
                    throw new MissingFieldsException();
                }

                // An existing profile for the same user and site gets the new password instead of a duplicate
                for (Profile profile : ProfilesBridge.this.profileStore.getProfiles()) {
                    // Matching uses String.equals, so it is exact and case-sensitive: a url that
                    // differs only by a trailing slash creates a second profile.
                    if (profile.getUsername().equals(username) && profile.getUrl().equals(url)) {
                        // The saved cookie store is cleared so no session from before the password
                        // change is kept.
                        profile.setCookieStore(null);
                        ProfilesBridge.this.profileStore.setPassword(profile.getId(), password);
                        ProfilesBridge.this.profileStore.setActiveProfile(profile.getId());

                        // openActiveProfile works on the activity, so it is posted through runOnMainThread
                        // instead of running in the ApiCall.
                        ProfilesBridge.this.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ProfilesBridge.this.activity.openActiveProfile();
                            }
                        });

                        // Returning here skips addProfile, so each call updates or creates only
                        // one profile.
                        return null;
                    }
                }

                final String newProfileId = ProfilesBridge.this.profileStore.addProfile(username, password, url);
                ProfilesBridge.this.profileStore.setActiveProfile(newProfileId);

                ProfilesBridge.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfilesBridge.this.activity.openActiveProfile();
                    }
                });

                return null;
            }
        });
    }

    @JavascriptInterface
    public void addWithOAuth(final int callbackId, final String kwargs) {
        final JsonObjectBuilder params = JsonParser.parse(kwargs).getAsObject();
        final String url = params.get("url").getAsString();

        this.executeDeferred(callbackId, new OAuthLoginTask(this, url, callbackId));
    }

    @JavascriptInterface
    public void changePassword(final int callbackId, final String password) {
        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                final Profile activeProfile = ProfilesBridge.this.profileStore.getActiveProfile();

                if (activeProfile == null) {
                    throw new NoActiveProfileException();
                }

                activeProfile.setCookieStore(null);
                ProfilesBridge.this.profileStore.setPassword(activeProfile.getId(), password);

                ProfilesBridge.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfilesBridge.this.activity.openActiveProfile();
                    }
                });

                return "true";
            }
        });
    }

    @JavascriptInterface
    public void getActiveProfileDetails(int callbackId) {
        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                final Profile activeProfile = ProfilesBridge.this.profileStore.getActiveProfile();

                if (activeProfile == null) {
                    throw new NoActiveProfileException();
                }

                final JsonObjectBuilder json = new JsonObjectBuilder();

                json.add("id", activeProfile.getId());
                json.add("url", activeProfile.getUrl());

                final Inbox inbox = ProfileDatabase.getInstance().getInbox(activeProfile.getId());

                if (inbox != null && inbox.inboxDetails != null) {
                    json.add("firstName", inbox.inboxDetails.fName);
                    json.add("lastName", inbox.inboxDetails.lName);
                    json.add("email", inbox.inboxDetails.email);
                    json.add("language", inbox.inboxDetails.language);
                    json.add("login", inbox.inboxDetails.login);
                } else {
                    json.add("firstName", null);
                    json.add("lastName", null);
                    json.add("email", null);
                    json.add("language", null);
                    json.add("login", null);
                }

                return json.toString();
            }
        });
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    /**
     * The code of version 1.0.0.
     */
    @Override
    public int getVersionCode() {
        return 10000;
    }

    @JavascriptInterface
    public void getAllowMultiple(int callbackId) {
        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                return "true";
            }
        });
    }

    @JavascriptInterface
    public void getCount(int callbackId) {
        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                return "" + ProfilesBridge.this.profileStore.getProfiles().size();
            }
        });
    }

    @JavascriptInterface
    public void logout(final int callbackId, final String kwargs) {
        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                final Profile activeProfile = ProfilesBridge.this.profileStore.getActiveProfile();

                if (activeProfile == null) {
                    throw new NoActiveProfileException();
                }

                // The id was read before logout, so deleteProfile still targets the profile that
                // was active.
                ProfilesBridge.this.profileStore.logout();
                ProfilesBridge.this.profileStore.deleteProfile(activeProfile.getId());

                JsonObjectBuilder params = null;
                final String url;

                // A null kwargs and the literal text "undefined" are both treated as no arguments.
                if (kwargs != null && !"undefined".equals(kwargs)) {
                    params = JsonParser.parse(kwargs).getAsObject();
                }

                if (params != null && params.has("url")) {
                    url = params.get("url").getAsString();
                } else {
                    url = null;
                }

                ProfilesBridge.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (url == null && !ProfileStore.getInstance().getProfiles().isEmpty()) {
                            ProfilesBridge.this.activity.showProfileSwitcher();
                        }

                        if (url == null) {
                            ProfilesBridge.this.activity.openActiveProfile();
                        } else {
                            ProfilesBridge.this.activity.openUrl(url, null);
                        }
                    }
                });

                return null;
            }
        });
    }

    @JavascriptInterface
    public void reactivate(int callbackId) {

        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                ProfilesBridge.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfilesBridge.this.activity.openActiveProfile();
                    }
                });

                return null;
            }
        });
    }

    @JavascriptInterface
    public void showSwitcher(int callbackId) {
        this.execute(callbackId, new ApiCall() {
            @Override
            public String call() {
                ProfilesBridge.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ProfileStore.getInstance().getProfiles().isEmpty()) {
                            ProfilesBridge.this.activity.openActiveProfile();
                        } else {
                            ProfilesBridge.this.activity.showProfileSwitcher();
                        }
                    }
                });

                return null;
            }
        });
    }

}
