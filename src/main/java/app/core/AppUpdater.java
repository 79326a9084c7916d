package app.core;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

import app.sync.VersionTask;
import app.util.AppVersion;

/**
 * Checks the server's version code against the installed one at most once a day, and offers to
 * download the newer app (its apk, named after the package, beside the user guide on the server)
 * through the system DownloadManager into the app's external "Download/" folder.
 */
public class AppUpdater {
    private static final String CHECK_TIME_KEY = "pref_version_check_time";
    private static final long CHECK_INTERVAL = 24L * 60 * 60 * 1000;
    private static final String BASE_URL = "http://www.roundservice.example/data-rn/download-rn-mobile-app/";

    private final Context context;
    private long downloadId = -1;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /**
     * True when no version check succeeded in the last 24 hours.
     */
    public boolean isCheckDue() {
        long last = PreferenceManager.getDefaultSharedPreferences(context).getLong(CHECK_TIME_KEY, 0);
        return System.currentTimeMillis() - last >= CHECK_INTERVAL;
    }

    /**
     * Records the check. When the server has a higher version code than the installed app, asks
     * whether to download it and returns true; otherwise returns false.
     */
    public boolean promptUpdate(VersionTask.VersionResult result) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(CHECK_TIME_KEY, System.currentTimeMillis()).commit();
        if (result.getVersionCode() <= AppVersion.getVersionCode(context)) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update);
        builder.setMessage(context.getString(R.string.new_version_msg, result.getVersionCode()));
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
        return true;
    }

    /**
     * Removes the app download that this updater started, if any.
     */
    public void cancelDownload() {
        if (downloadId != -1) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.remove(downloadId);
            downloadId = -1;
        }
    }

    private void startDownload() {
        String apk = context.getPackageName() + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(BASE_URL + apk));
        request.setTitle(context.getString(R.string.app_name));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, "Download/", apk);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = manager.enqueue(request);
    }
}
