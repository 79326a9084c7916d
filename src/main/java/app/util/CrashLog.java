/*
 * Returns the crash.log file inside a "crash" folder of the app's internal files directory,
 * creating the folder if needed but not the file.
 */
package app.util;

import android.content.Context;

import java.io.File;

public class CrashLog {
    public static File getCrashLogFile(Context context) {
        File logDir = new File(context.getFilesDir(), "crash");
        if (!logDir.exists()) {
            logDir.mkdir();
        }

        return new File(logDir, "crash.log");
    }
}
