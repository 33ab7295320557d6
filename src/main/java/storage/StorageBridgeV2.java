/*
 * Exposes the storage to JavaScript with two extra arguments per call: a storage name grouping
 * keys, and a selector choosing the encrypted database file. selectDatabase maps "activeProfile"
 * to the open profile's database and "global" to the shared one. It maps "default" to the
 * profile's database when a profile is open, else to the global one. It keeps one StorageDatabase
 * open at a time and closes the one it replaces. Each of the four JavaScript methods resolves its
 * selector first, then acts on the returned database with its storage name.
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

public class StorageBridgeV2 extends BridgeBase {


	public StorageBridgeV2(BridgeContext context) {
		super(context);
	}

	private StorageDatabase database = null;
	/**
	 * Matches none of the three known selectors, so the first call with one of them opens a
	 * database.
	 */
	private String currentSelector = "";

	@Override
	public String getName() {
		return "StorageBridgeAPI2";
	}

	@Override
	public String getVersion() {
		return "2.0.0";
	}

	@Override
	public int getVersionCode() {
		return 20000;
	}


	private synchronized StorageDatabase selectDatabase(String selector) {
		// With the same selector as last time the held database is reused, except for
		// "activeProfile", which reopens on every call so a change of active profile is picked up.
		// For example, "global" twice opens once, while "activeProfile" twice opens twice and
		// closes the first.
		if (!currentSelector.equals(selector) || selector.equals("activeProfile")){
			Profile profile = ProfileStore.getInstance().getActiveProfile();
			StorageDatabase previous = database;
			currentSelector = selector;
			// Unknown selectors keep the current database.
			switch (selector){
				case "activeProfile":
					// Unlike "default", this selector never falls back to the global database.
					if(profile == null)
						throw new NoActiveProfileException();
					else
						database = activeProfileDatabase();
					break;

				case "global":
					database = globalDatabase();
					break;

				case "default":
					if(profile != null)
						database = activeProfileDatabase();
					else
						database = globalDatabase();
					break;
			}
			// The database this choice replaced is closed, so connections don't pile up.
			if (previous != null && previous != database) {
				previous.close();
			}
		}

		return database;
	}

	/**
	 * Precondition: a profile is open. Both branches that call this check that first.
	 */
	private StorageDatabase activeProfileDatabase(){
		Profile profile = ProfileStore.getInstance().getActiveProfile();
		String storageDBName = profile.getId();
		String storageDBPassword = profile.getStorageDBPassword();

		return new StorageDatabase(AppSession.getContext(), storageDBName, storageDBPassword);
	}

	private StorageDatabase globalDatabase(){
		String storageDBName = "global";
		String storageDBPassword;
		try {
			byte[] key = new AppKeyChain(AppSession.getContext()).getCipherKey();
			storageDBPassword = new String(key);
		} catch (KeyChainException ex) {
			throw new RuntimeException(ex);
		}
		return new StorageDatabase(AppSession.getContext(), storageDBName, storageDBPassword);
	}

	@JavascriptInterface
	public void clear(int callId, final String storageName, final String selector) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				selectDatabase(selector). clearStorage(storageName);
				return null;
			}
		});
	}

	@JavascriptInterface
	public void getItem(int callId, final String key, final String storageName, final String selector) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				String result = selectDatabase(selector).getItemInStorage(key, storageName);
				return new JsonSerializer().toJson(result);
			}
		});
	}

	@JavascriptInterface
	public void removeItem(int callId, final String key, final String storageName, final String selector) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				selectDatabase(selector).removeItemInStorage(key, storageName);
				return null;
			}
		});
	}

	@JavascriptInterface
	public void setItem(int callId, final String key, final String value, final String storageName, final String selector) {
		execute(callId, new ApiCall() {
			@Override
			public String call() {
				selectDatabase(selector).putItemInStorage(key, value, storageName);
				return null;
			}
		});
	}
}
