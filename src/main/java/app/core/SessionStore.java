package app.core;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The session mode of the round being opened, kept in the default preferences: 0 edit, 1 record,
 * 2 play, 3 porteur (play as a carrier), 4 summary (the play summary screen).
 */
public class SessionStore {
    private static final String KEY = "session_mode";

    /**
     * Returns 0 when no mode was stored yet.
     */
    public static int getSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, 0);
    }

    public static void setSession(Context context, int mode) {
        // commit() writes synchronously, so a screen started right after reads the new mode.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, mode).commit();
    }
}
