/*
 * Wraps a preferences-backed keychain set up for 256-bit keys. getCipherKey returns the stored
 * key, which the keychain makes on first use, and throws KeyChainException when the keychain
 * cannot supply it.
 */
package security;

import android.content.Context;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;

/**
 * The app's own key, made once and kept in the app's preferences by Conceal's keychain.
 */
public class AppKeyChain {

    private final SharedPrefsBackedKeyChain keyChain;

    public AppKeyChain(Context context) {
        keyChain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
    }

    public byte[] getCipherKey() throws KeyChainException {
        return keyChain.getCipherKey();
    }
}
