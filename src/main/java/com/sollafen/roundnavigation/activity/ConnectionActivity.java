/*
 * Startup screen that runs one background step at a time and chains through callbacks until
 * MainMenuActivity opens. The steps are a version check, a crash-log upload and a license request.
 * onCreate picks the first step from three conditions: whether a version check is due, whether a
 * non-empty crash log exists, and whether the license is valid. onVersionResult repeats the last
 * two choices unless promptUpdate returns true. Each callback clears its task field. cancelTasks
 * cancels every pending task and any download, both on pause and from the cancel button.
 */
package com.sollafen.roundnavigation.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.core.AppUpdater;
import app.core.LicenseChecker;
import app.sync.CrashReportTask;
import app.sync.LicenseTask;
import app.sync.VersionTask;
import app.util.CrashLog;
import app.util.DialogHelper;

import com.sollafen.roundnavigation.R;

import java.io.File;

public class ConnectionActivity extends Activity implements LicenseTask.LicenseCallback, VersionTask.VersionCallback, CrashReportTask.CrashReportCallback {

    private LicenseTask registerTask;
    private VersionTask authTask;
    private CrashReportTask cacheTask;

    private LicenseChecker session;
    private AppUpdater serverState;

    private void cancelTasks() {
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }

        if (authTask != null) {
            authTask.cancel(true);
            authTask = null;
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        serverState.cancelDownload();
    }

    /**
     * Only a file that exists and is not empty counts, so an empty log never triggers an upload.
     */
    private boolean hasCache() {
        File crashLog = CrashLog.getCrashLogFile(this);
        return crashLog.exists() && crashLog.length() > 0;
    }

    /**
     * finish removes this screen, so pressing back from the main menu does not return here.
     */
    private void openMainMenu() {
        Intent intent = new Intent(ConnectionActivity.this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onLicenseResult(LicenseTask.LicenseResult result) {
        // On a non-200 status, a stored license id is enough to continue. Without one, an error
        // dialog appears whose button closes this screen.
        if (result.getStatusCode() != 200) {
            if (session.hasLicenseId()) {
                openMainMenu();
            } else {
                DialogHelper.showHttpError(ConnectionActivity.this, result.getStatusCode(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ConnectionActivity.this.finish();
                            }
                        });
            }
        } else {
            session.applyLicense(result);
        }
        registerTask = null;
    }

    @Override
    public void onVersionResult(VersionTask.VersionResult result) {
        if (result.getStatusCode() != 200) {
            openMainMenu();
        } else {
            // When promptUpdate returns true, no further step is started from this callback.
            boolean updated = serverState.promptUpdate(result);
            if (!updated) {
                if (hasCache()) {
                    cacheTask = new CrashReportTask(this, this);
                    cacheTask.execute();
                } else if (!session.isLicenseValid()) {
                    registerTask = new LicenseTask(this, this);
                    registerTask.execute();
                } else {
                    openMainMenu();
                }
            }
        }
        authTask = null;
    }

    /**
     * The crash-report result code is not inspected; every outcome opens the menu.
     */
    @Override
    public void onResult(int result) {
        openMainMenu();
        cacheTask = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connection_screen);

        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelTasks();
                openMainMenu();
            }
        });

        session = new LicenseChecker(this);
        serverState = new AppUpdater(this);

        session.loadLicenseState();

        boolean hasCache = hasCache();
        // Cancelling is allowed only when a license id is already stored and no crash log is
        // waiting.
        cancelButton.setEnabled(session.hasLicenseId() && !hasCache);

        if (serverState.isCheckDue()) {
            authTask = new VersionTask(this);
            authTask.execute();
        } else if (hasCache) {
            cacheTask = new CrashReportTask(this, this);
            cacheTask.execute();
        } else if (!session.isLicenseValid()) {
            registerTask = new LicenseTask(this, this);
            registerTask.execute();
        } else {
            openMainMenu();
        }
    }

    @Override
    protected void onPause() {
        // Also runs when openMainMenu finishes this activity, so no task outlives the screen.
        super.onPause();
        cancelTasks();
    }
}
