package permission;

import android.content.Context;
import android.os.Process;

/**
 * Whether this app holds a permission, on every API level.
 */
public class PermissionStatus {

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED.
     */
    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
