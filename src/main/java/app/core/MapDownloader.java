/*
 * Fetches the server's map list, compares it with the map files already present and lets the user
 * pick one to download through the system DownloadManager. fetchMapList runs a ListMapsTask on
 * baseUrl plus listMaps.php; onMapsLoaded parses its lines into MapUpdate entries for new maps or
 * maps whose header date differs and shows them in a list dialog. Confirming enqueues the zip
 * unless a download with the same file name is pending or running, and a one-shot broadcast
 * receiver opens MapInstallerActivity on that zip once its download completes.
 */
package app.core;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.activity.MapInstallerActivity;

import app.sync.ListMapsTask;
import app.ui.MapListAdapter;
import app.util.DateUtils;
import app.util.DialogHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MapDownloader implements ListMapsTask.ListMapsListener {
    private final Context context;
    private final File mapDir;
    /**
     * Names of installed map files with their .map extension; a listed map found here is treated
     * as a possible update, one not found as new.
     */
    private final List<String> knownFiles;
    private String baseUrl;
    /**
     * Holds the running fetch so cancelFetch can stop it; null when no fetch is in progress.
     */
    private ListMapsTask task;

    /**
     * Kept so the list's item listener can reach the positive button after the dialog is built.
     */
    private AlertDialog dialog;
    /**
     * Set by the item click handler; the positive button stays disabled until a click, so its
     * handler always finds a selection.
     */
    private MapUpdate selectedMap;

    public MapDownloader(Context context, List<String> knownFiles, File mapDir, String baseUrl) {
        this.context = context;
        this.knownFiles = knownFiles;
        this.mapDir = mapDir;
        this.baseUrl = baseUrl;
    }

    /**
     * Matches on the last path segment of each local URI, ignoring the directory; a queued file
     * ending in /Download/foo.zip matches mapFile foo.zip. Rows whose local URI is missing or
     * cannot be parsed throw inside the try and are logged and skipped.
     */
    private boolean isDownloadQueued(String mapFile) {
        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so the OR selects downloads that are either pending
        // or running.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor rows = dm.query(query);
        if (rows != null && rows.moveToFirst()) {
            do {
                try {
                    URI uri = new URI(rows.getString(rows.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    File file = new File(uri.getPath());
                    if (file.getName().equals(mapFile)) {
                        // Closed here because the early return skips the close after the loop.
                        rows.close();
                        return true;
                    }
                } catch (Exception e) {
                    Log.e("MapDownloaderManager", e.getMessage(), e);
                }
            } while (rows.moveToNext());
        }
        if (rows != null) {
            rows.close();
        }
        return false;
    }

    private void showMessage(int title_id, String msg) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
        alert_box.setPositiveButton(android.R.string.ok, null);
        alert_box.setTitle(title_id);
        alert_box.setMessage(msg);
        alert_box.show();
    }

    private void showMapList(final List<MapUpdate> maps) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
        ListView listView = new ListView(context);
        final MapListAdapter adapter = new MapListAdapter(context, maps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedMap = maps.get(position);
                adapter.setSelected(selectedMap);
                adapter.notifyDataSetChanged();
                // Only a selection enables the download button; its label shows update for a map
                // already installed and download for a new one.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(selectedMap.isUpdate() ? R.string.update : R.string.download);
            }
        });
        alert_box.setView(listView);
        alert_box.setTitle(R.string.download_map_title_dlg);
        alert_box.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked by zip name, so tapping again while that download is still queued only
                // shows a message.
                if (isDownloadQueued(selectedMap.getZipName())) {
                    showMessage(R.string.download_ongoing_title, context.getString(R.string.download_ongoing_msg, selectedMap.getMapName()));
                } else {
                    // The zip name is appended directly, so baseUrl has to end with a separator; a
                    // base ending in /maps/ and foo.zip give a URL ending in /maps/foo.zip.
                    String download_file = baseUrl + selectedMap.getZipName();
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download_file));
                    request.setDescription(context.getString(R.string.download_map_description));
                    request.setTitle(context.getString(R.string.download_map_title, selectedMap.getMapName()));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalFilesDir(context, "Download/", selectedMap.getZipName());
                    DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                    final long id = manager.enqueue(request);
                    // Points at the same Download/ folder in the app's external files directory
                    // that the request writes to, so the installer gets the path the download
                    // produces.
                    final File zip = new File(context.getExternalFilesDir("Download/"), selectedMap.getZipName());
                    // Once the DownloadManager has finished this zip, MapInstallerActivity installs it.
                    context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context app, Intent intent) {
                            // Completions of other downloads also arrive and are told apart by id;
                            // -1 is the fallback when the extra is absent.
                            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                                app.unregisterReceiver(this);
                                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a
                                // non-activity context.
                                app.startActivity(new Intent(app, MapInstallerActivity.class).putExtra("MAP_PATH_KEY", zip.getPath())
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    showMessage(R.string.download_started_title, context.getString(R.string.download_started_msg, selectedMap.getMapName()));
                }
            }
        });
        alert_box.setNegativeButton(android.R.string.cancel, null);
        dialog = alert_box.create();
        dialog.show();
        // getButton only returns the button once the dialog is shown, so disabling has to follow
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onMapsLoaded(List<String> list, int responseCode) {
        // A null list or any code other than 200 goes to the HTTP error dialog.
        if (list == null || responseCode != HttpURLConnection.HTTP_OK) {
            DialogHelper.showHttpError(context, responseCode, null);
        } else {
            List<MapUpdate> maps = new ArrayList<>();

            for (String line : list) {
                // A usable line looks like foo.zip:X, giving map name foo, map file foo.map, zip
                // name foo.zip and timestamp X; lines without both .zip and a colon are skipped.
                if (line.indexOf(".zip") != -1 && line.indexOf(":") != -1) {
                    String map_name = line.substring(0, line.indexOf(".zip"));
                    String map_filename = map_name + ".map";
                    String zip_filename = line.substring(0, line.indexOf(":"));
                    String map_timestamp = line.substring(line.indexOf(":") + 1);
                    if (knownFiles.contains(map_filename)) {
                        MapFileChecker map = new MapFileChecker(new File(mapDir, map_filename));
                        // The installed file's header creation time is formatted by DateUtils and
                        // compared as text with the server value, so both sides must use the same
                        // format; equal text means the map is up to date and is not listed.
                        String old_timestamp = DateUtils.formatDate(map.getTimestamp());
                        if (!old_timestamp.equals(map_timestamp)) {
                            maps.add(new MapUpdate(map_name, zip_filename, map_timestamp, true));
                        }
                    } else {
                        maps.add(new MapUpdate(map_name, zip_filename, map_timestamp, false));
                    }
                }
            }
            // An empty result means every listed map is installed and current, or no line was
            // usable.
            if (maps.size() == 0) {
                DialogHelper.showMessage(context, R.string.download_map_title_dlg, R.string.no_map_update_msg);
            } else {
                showMapList(maps);
            }
        }
        // task is cleared here and in onListingCancelled, so cancelFetch after a finished fetch does
        // nothing.
        task = null;
    }

    public void cancelFetch() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void fetchMapList() {
        task = new ListMapsTask(context, baseUrl + "listMaps.php", this);
        task.execute();
    }

    @Override
    public void onListingCancelled() {
        task = null;
    }

    /**
     * version holds the server timestamp text and has no getter.
     */
    public class MapUpdate {
        private String mapName;
        private String version;
        private String zipName;
        private boolean update;
        public MapUpdate(String name, String zip, String version, boolean update) {
            this.mapName = name;
            this.zipName = zip;
            this.version = version;
            this.update = update;
        }
        public String getZipName() {
            return zipName;
        }
        public String getMapName() {
            return mapName;
        }
        public boolean isUpdate() {
            return update;
        }
    }

}
