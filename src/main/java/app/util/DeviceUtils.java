package app.util;

import android.os.Build;

/**
 * Utility class to detect various characteristics of the current Device where the App runs.
 */
public class DeviceUtils {

    /**
     * Checks the product name against the x86 SDK emulators; returns false when it matches one of them.
     */
    public static boolean isEmulator() {

        String product = Build.PRODUCT;

        return !(product.equals("sdk_x86") || product.equals("sdk_google_phone_x86"));
    }
}
