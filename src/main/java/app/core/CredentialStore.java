/*
 * Keeps a login and password encrypted in the default shared preferences, using a raw key obtained
 * from RawKeyStore. The constructor reads and decrypts both values once, saveCredentials encrypts
 * and commits new values and then refreshes the cached copies, and the getters return only the
 * cache.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

import app.util.CryptoUtils;
import app.util.RawKeyStore;

public class CredentialStore {
    private final Context context;
    private final byte[] key;
    private String login;
    private String password;

    public CredentialStore(Context context) {
        this.context = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = RawKeyStore.getOrCreateRawKey(context);
        // A missing preference is read as an empty string and still passed to decryptString; a
        // null result is turned into empty, so a freshly built store never returns null.
        login = CryptoUtils.decryptString(key, prefs.getString(context.getString(R.string.pref_login_key), ""));
        if (login == null) {
            login = "";
        }
        password = CryptoUtils.decryptString(key, prefs.getString(context.getString(R.string.pref_pwd_key), ""));
        if (password == null) {
            password = "";
        }
    }

    public void saveCredentials(String login, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each value is committed in its own edit; the cached fields are replaced only after both
        // commits have run.
        prefs.edit().putString(context.getString(R.string.pref_login_key), CryptoUtils.encryptString(key, login)).commit();
        prefs.edit().putString(context.getString(R.string.pref_pwd_key), CryptoUtils.encryptString(key, password)).commit();
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
