/*
 * Exposes a key-value store to JavaScript in a WebView through four methods, each handing its work
 * to execute as an ApiCall under the caller's callId. Every call goes through openDatabase, which
 * opens one StorageDatabase on first use and then keeps it: the active profile's database if a
 * profile is open, otherwise the shared "global" one. Keys here carry no storage name.
 */
package storage;

import android.webkit.JavascriptInterface;

import com.facebook.crypto.exception.KeyChainException;
import com.shopmetrics.mobiaudit.AppSession;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import bridge.ApiCall;
import bridge.BridgeBase;
import bridge.BridgeContext;
import json.JsonSerializer;
import security.AppKeyChain;

public class StorageBridgeV1 extends BridgeBase {


	public StorageBridgeV1(BridgeContext context) {
		super(context);
	}

	private StorageDatabase database = null;

	@Override
	public String getName() {
		return "StorageBridgeAPI";
	}

	@Override
	public String getVersion() {
		return "1.0.0";
	}

	@Override
	public int getVersionCode() {
		return 10000;
	}


	/**
	 * Synchronized so two calls can't both see null and open two databases. The profile is chosen
	 * only at first open, so later profile changes keep using the database opened first.
	 */
	private synchronized StorageDatabase openDatabase() {
		if (database == null) {
			String storageDBName;
			String storageDBPassword;
			Profile profile = ProfileStore.getInstance().getActiveProfile();

			if(profile != null) {
				storageDBName = profile.getId();
				storageDBPassword = profile.getStorageDBPassword();
			}
			else {
				storageDBName = "global";
				try {
					byte[] key = new AppKeyChain(AppSession.getContext()).getCipherKey();
					// The cipher key bytes become the password through the platform default
					// charset.
					storageDBPassword = new String(key);
				} catch (KeyChainException ex) {
					// call() declares no checked exceptions, so the key chain failure is rethrown
					// unchecked.
					throw new RuntimeException(ex);
				}
			}

			database = new StorageDatabase(AppSession.getContext(), storageDBName, storageDBPassword);
		}
		return database;
	}

	@JavascriptInterface
	public void clear(int callId) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				// clearAll empties the whole table, including rows stored under a storage name.
				openDatabase(). clearAll();
				return null;
			}
		});
	}

	@JavascriptInterface
	public void getItem(int callId, final String key) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				String result = openDatabase().getItem(key);
				return new JsonSerializer().toJson(result);
			}
		});
	}

	@JavascriptInterface
	public void removeItem(int callId, final String key) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				openDatabase().removeItem(key);
				return null;
			}
		});
	}

	@JavascriptInterface
	public void setItem(int callId, final String key, final String value) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				openDatabase().putItem(key, value);
				return null;
			}
		});
	}
}
