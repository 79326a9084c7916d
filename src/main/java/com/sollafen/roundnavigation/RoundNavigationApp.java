/*
 * Installs a default uncaught-exception handler at startup. On emulators only, the handler appends
 * a crash report to a log file: the app name and version, a timestamp, two values taken from the
 * app preferences, and the stack trace. It then passes the exception on to the handler that was
 * installed before.
 */
package com.sollafen.roundnavigation;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import app.util.AppPrefs;
import app.util.AppVersion;
import app.util.CrashLog;
import app.util.DateUtils;
import app.util.DeviceUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

public class RoundNavigationApp extends Application {

    /**
     * Assigned in onCreate just after the handler is installed, so a crash in between would see
     * null here.
     */
    private static Context appContext;

    private class CrashReporter implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultHandler;

        public CrashReporter() {
            // Captured at construction, so the chained handler is whichever one was installed
            // before onCreate replaced it.
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                if (DeviceUtils.isEmulator()) {
                    File file = CrashLog.getCrashLogFile(appContext);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    // The stack trace is captured in memory so it can be appended after the header
                    // lines.
                    e.printStackTrace(new PrintStream(outputStream));
                    String output = new String(outputStream.toByteArray());

                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.app_name)).append(" ").append(getString(R.string.version_app, AppVersion.getVersionName(appContext))).append("\n");
                    sb.append(DateUtils.getNowDateTime()).append("\n");
                    sb.append(AppPrefs.popCurrentRound(appContext));
                    sb.append(AppPrefs.popCrashDebug(appContext)).append(output);

                    // FileWriter in append mode keeps earlier reports in the same file.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                    writer.write(sb.toString());
                    writer.close();
                }
                // Runs only after the write succeeds. If building or writing the report throws,
                // the catch logs the error and this call is skipped.
                this.defaultHandler.uncaughtException(t, e);
            } catch (Exception ex) {
                Log.e(RoundNavigationApp.class.getSimpleName(), ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        appContext = getApplicationContext();
    }
}
