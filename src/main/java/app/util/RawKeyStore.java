/*
 * Returns a raw key kept Base64-encoded in default shared preferences, and generates and stores
 * one on the first call.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.sollafen.roundnavigation.R;

public class RawKeyStore {

    public static byte[] getOrCreateRawKey(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = sharedPreferences.getString(context.getString(R.string.pref_raw_key), "");

        byte[] rawKey;

        // A missing or empty stored value starts generation. If encoding or storing throws, the
        // error is logged and the new key is still returned, so a later call finds nothing stored
        // and generates again.
        if (key.length() == 0) {
            rawKey = CryptoUtils.generateKey("seed");

            try {
                key = Base64.encodeToString(rawKey, Base64.DEFAULT);
                sharedPreferences.edit().putString(context.getString(R.string.pref_raw_key), key).commit();
            } catch (Exception ex) {
                Log.e("RawKey", ex.getMessage(), ex);
            }
        } else {
            rawKey = Base64.decode(key, Base64.DEFAULT);
        }

        return rawKey;
    }
}
