/*
 * Reads and writes one text value in the default shared preferences under the clipboard key
 * resource; a read returns an empty string when nothing is stored, and a write commits
 * synchronously.
 */
package app.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

public class ClipboardPrefs {
    public static String getClipboardText(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
        .getString(context.getString(R.string.pref_clipboard_key), "");
    }

    public static void setClipboardText(Context context, String text) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(context.getString(R.string.pref_clipboard_key), text).commit();
    }
}
