package request;

import android.app.Activity;

/**
 * Asks for runtime permissions (API 23 and up); the answer comes to the activity's
 * onRequestPermissionsResult with the same request code.
 */
public class PermissionRequester {

    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
