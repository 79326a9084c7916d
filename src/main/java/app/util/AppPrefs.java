/*
 * Keeps two values in the default shared preferences, the current round and a crash debug string,
 * each under a key read from string resources. Each pop method reads its value, deletes it and
 * returns it with a trailing newline, so a stored value is handed out at most once.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

import model.Round;

public class AppPrefs {
    public static final void saveCurrentRound(Context context, Round round) {
        // Stored as the id and name joined by a semicolon, so id 7 with name North is saved as
        // "7;North"; a null round throws before anything is written.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getString(R.string.pref_current_round_key), round.getId() + ";" + round.getName())
                .commit();
    }

    public static final String popCurrentRound(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentRound = prefs.getString(context.getString(R.string.pref_current_round_key), "");
        // An absent key reads as the empty string, which is returned as is, with no newline added
        // and nothing written.
        if (currentRound.length() > 0) {
            // commit writes synchronously, so the key is gone before the value is returned.
            prefs.edit().remove(context.getString(R.string.pref_current_round_key)).commit();

            currentRound += "\n";
        }

        return currentRound;
    }

    public static final void clearCurrentRound(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(context.getString(R.string.pref_current_round_key))
                .commit();
    }

    public static final void saveCrashDebug(Context context, String dbg) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getString(R.string.pref_crash_dbg_key), dbg)
                .commit();
    }

    public static String popCrashDebug(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dbg = prefs.getString(context.getString(R.string.pref_crash_dbg_key), "");
        if (dbg.length() > 0) {
            prefs.edit()
                    .remove(context.getString(R.string.pref_crash_dbg_key))
                    .commit();

            dbg += "\n";
        }

        return dbg;
    }
}
