/*
 * Exposes SyncController's state and actions to WebView JavaScript: status queries, an
 * unsynchronized-data check, calls to MobiAudit's showSynchronization and
 * showSynchronizationErrors, and starting a sync. getSyncStatus derives the status from
 * SyncController's running flag, error list and conflicted flag, and both getStatus and the
 * "AppSynchronizationStatusChanged" event use it. The constructor registers two Runnables with
 * MobiAudit, so status changes and forced password change errors come back as JavaScript events.
 * MobiAudit actions are posted through runOnMainThread, and their calls return null without
 * waiting for them.
 */
package app.bridge.sync;

import bridge.ApiCall;
import bridge.BridgeBase;
import bridge.BridgeContext;

import android.webkit.JavascriptInterface;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.ProfileDatabase;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import org.json.JSONObject;

import sync.SyncController;
import sync.SyncOptions;

import com.google.gson.JsonObject;

public class SyncBridge extends BridgeBase {

    private final MobiAudit mobiAudit;
    private final Runnable syncStatusListener;
    private final Runnable forcePasswordErrorListener;

    public SyncBridge(BridgeContext context, MobiAudit mobiAudit) {
        super(context);
        this.mobiAudit = mobiAudit;
        syncStatusListener = new Runnable() {
            @Override
            public void run() {
                onSyncStatusChanged();
            }
        };
        forcePasswordErrorListener = new Runnable() {
            @Override
            public void run() {
                onForcePasswordChangeError();
            }
        };
        mobiAudit.setSyncStatusListener(syncStatusListener);
        mobiAudit.setForcePasswordChangeErrorListener(forcePasswordErrorListener);

    }

    /**
     * Branches are checked in priority order: running beats errors, errors beat conflicts, and
     * "stopped" comes only when none apply; for example, running true with two errors gives
     * "running".
     */
    private String getSyncStatus() {
        String status = "conflicted";
        if (SyncController.getInstance().running) {
            status = "running";
        } else if (SyncController.getInstance().errors.size() > 0) {
            status = "errored";
        } else if (SyncController.getInstance().conflicted) {
            status = "conflicted";
        } else {
            status = "stopped";
        }
        return status;
    }

    /**
     * The payload is null here, unlike the JSON payload of the status event.
     */
    private void onForcePasswordChangeError() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                sendEvent("AppSynchronization.ForcePasswordChangeError", null);
            }
        });
    }

    /**
     * The payload is a JSON string such as {"status":"errored"}, the same shape getStatus returns;
     * the status is read when the posted Runnable runs, not when the listener fires.
     */
    public void onSyncStatusChanged() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String status = getSyncStatus();
                JsonObject builder = new JsonObject();
                builder.addProperty("status", status);
                sendEvent("AppSynchronizationStatusChanged", builder.toString());
            }
        });
    }

    @JavascriptInterface
    public void getStatus(final int callback) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                String status = getSyncStatus();
                JsonObject builder = new JsonObject();
                builder.addProperty("status", status);
                return builder.toString();
            }
        });
    }

    @JavascriptInterface
    public void hasUnsynchronizedData(final int callback) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                Profile profile = ProfileStore.getInstance().getActiveProfile();
                String profileId = profile.getId();
                boolean result = ProfileDatabase.getInstance().hasUnsynchronizedData(profileId);
                // The result is the string "true" or "false", not a JSON object, and covers only
                // the active profile.
                return "" + result;
            }
        });
    }

    @Override
    public String getName() {
        return "AppSynchronizationBridgeAPI";
    }

    @Override
    public String getVersion() {
        return "1.1.0";
    }

    @Override
    public int getVersionCode() {
        return 10100;
    }

    /**
     * When nothing is conflicted, nothing is opened and call still returns null without an error,
     * unlike showErrors and showProgress.
     */
    @JavascriptInterface
    public void resolveConflicts(final int callback) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                if (SyncController.getInstance().conflicted) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mobiAudit.showSynchronization();
                        }
                    });
                }
                return null;
            }
        });
    }

    @JavascriptInterface
    public void showErrors(final int callback) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                // An empty error list is reported as NoErrorsToShowException, and nothing is
                // opened.
                if (SyncController.getInstance().errors.size() > 0) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mobiAudit.showSynchronizationErrors();
                        }
                    });
                } else {
                    throw new NoErrorsToShowException();
                }
                return null;
            }
        });
    }

    @JavascriptInterface
    public void showProgress(final int callback) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                // The check is made before posting, so a sync that stops afterwards still gets
                // showSynchronization.
                if (!SyncController.getInstance().running) {
                    throw new SyncNotRunningException();
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mobiAudit.showSynchronization();
                    }
                });
                return null;
            }
        });
    }

    @JavascriptInterface
    public void start(final int callback) {
        startWithSettings(callback, null);
    }

    @JavascriptInterface
    public void startWithSettings(final int callback, final String settings) {
        execute(callback, new ApiCall() {
            @Override
            public String call() {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Settings are parsed inside the posted Runnable, so a parse failure
                        // cannot reach the callback: it is printed and default options are used.
                        // Only "activeProfileOnly" is read, as in {"activeProfileOnly":true}; a
                        // non-boolean value makes getBoolean throw, which also leaves the
                        // defaults.
                        SyncOptions options = new SyncOptions();
                        if(settings != null) {
                            try {
                                JSONObject jsonSettings = new JSONObject(settings);
                                if (jsonSettings.has("activeProfileOnly")) {
                                    options.setActiveProfileOnly(jsonSettings.getBoolean("activeProfileOnly"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // SyncController.start gets the options before
                        // MobiAudit.startSynchronization runs, both inside the same posted
                        // Runnable.
                        SyncController.getInstance().start(options);
                        mobiAudit.startSynchronization(true, true);
                    }
                });
                return null;
            }
        });
    }
}
