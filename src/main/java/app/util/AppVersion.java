/*
 * Reads the installed app's version from the package manager and compares it with a version code
 * kept in default shared preferences. Callers can use this to detect a first launch, an upgrade,
 * or an upgrade from a stored code below 48. The checks must run before storeVersionCode, which
 * records the current code. After that they report no change until the installed code changes
 * again.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

public class AppVersion {

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            // -1 signals that the app's own package could not be looked up.
            return -1;
        }

        return packageInfo.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }

        return packageInfo.versionName;
    }

    public static boolean isVersionChanged(Context context) {
        int versionCode = getVersionCode(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 0 is the default when nothing is stored, so on a first launch this reads 0 and
        // isVersionChanged returns true.
        int previousVersionCode = sharedPreferences.getInt(context.getString(R.string.pref_version_code_key), 0);

        return versionCode != previousVersionCode;
    }

    public static boolean isUpgradeFromStoredVersion(Context context) {
        int versionCode = getVersionCode(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int previousVersionCode = sharedPreferences.getInt(context.getString(R.string.pref_version_code_key), 0);

        // Excludes the first launch: stored 0 gives false, while stored 40 with current 50 gives
        // true.
        return versionCode != previousVersionCode && previousVersionCode > 0;
    }

    public static boolean isLegacyUpgrade(Context context) {
        int versionCode = getVersionCode(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int previousVersionCode = sharedPreferences.getInt(context.getString(R.string.pref_version_code_key), 0);

        // Stored 47 with current 50 gives true; stored 48 or 0 gives false.
        return (versionCode != previousVersionCode && previousVersionCode < 48 && previousVersionCode > 0);
    }

    public static void storeVersionCode(Context context) {
        int versionCode = getVersionCode(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // commit writes synchronously, so the new value is in place when this returns.
        sharedPreferences.edit().putInt(context.getString(R.string.pref_version_code_key),
                versionCode).commit();
    }
}
