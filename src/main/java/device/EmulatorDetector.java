package device;

import android.os.Build;

/**
 * Utility to detect emulator use from within an application.
 */
public final class EmulatorDetector {

    /** Android emulator identification */
	private static final String[] emulatorProducts = new String[] {"google_sdk", "sdk"};

    /**
     * Determine if we are running in an emulator
     *
     * @return true if we are in an emulator.
     */
    public static boolean isEmulator() {
    	// This is an exact, case-sensitive match on Build.PRODUCT, so any other product name
    	// counts as a device.
    	for(String product: emulatorProducts) {
    		if(Build.PRODUCT.equals(product)) return true;
    	}
    	return false;
    }

}
