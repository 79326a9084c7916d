/*
 * Reads and writes the habilitation string in the default shared preferences, with an empty string
 * when unset; LicenseChecker.applyLicense writes the same key when a license answer carries
 * habilitations.
 */
package app.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

public class HabilitationPrefs {
    public static String getHabilitation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
        .getString(context.getString(R.string.pref_license_habilitation_key), "");
    }

    public static void setHabilitation(Context context, String habilitation) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(context.getString(R.string.pref_license_habilitation_key), habilitation).commit();
    }
}
