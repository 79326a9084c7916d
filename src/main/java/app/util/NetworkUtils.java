/*
 * Reports whether the active network is available and connected, and can also require it to be
 * Wi-Fi.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils {

    public static final boolean isNetworkAvailable(Context context, boolean onlyWifi) {
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                isNetworkAvailable = true;
            }
            // info is non-null here, because isNetworkAvailable becomes true only after the null
            // check.
            if (isNetworkAvailable && onlyWifi) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    isNetworkAvailable = true;
                } else {
                    isNetworkAvailable = false;
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the value reached so far is returned, normally false.
            Log.e("NetworkChecker", e.getMessage(), e);
        }
        return isNetworkAvailable;
    }
}
