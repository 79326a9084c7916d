/*
 * Covers the installed-map side of MapSelectorActivity and the install done by
 * MapInstallerActivity. Maps live in the app's external files folder: the selector lists only .map
 * files there, stores the chosen map's path in the default shared preferences and deletes through
 * its action mode. The download test follows the flow in order: server list, DownloadManager
 * request, a manual copy of the archive, the completion broadcast, then the installer started with
 * the archive path under MAP_PATH_KEY. A zip without a valid map ends on an error dialog and
 * leaves no map.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.ListView;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.core.MapFileChecker;
import testsupport.Background;
import testsupport.Screen;
import testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapSelectorActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so these fields are read from that test's
     * application.
     */
    private final File maps = app.getExternalFilesDir(null);

    @Test
    public void installedMapsAreListedChosenAndDeleted() throws Exception {
        // Two maps and a non-map file are written in reverse order; the count of 2 shows notes.txt
        // is skipped, and the click at position 1 storing b.map shows the maps are sorted by name.
        for (String name : new String[] {"b.map", "a.map", "notes.txt"}) {
            Files.write(new File(maps, name).toPath(), new byte[] {1});
        }
        MapSelectorActivity activity = Robolectric.setupActivity(MapSelectorActivity.class);
        ListView list = activity.getListView();
        assertEquals(2, list.getCount());
        // With maps installed no download prompt appears.
        assertNull(ShadowAlertDialog.getLatestDialog());

        list.performItemClick(null, 1, 1);
        assertEquals(new File(maps, "b.map").getPath(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_map_file_path_key), null));

        // A long click on row 0 (a.map) starts the action mode, whose delete item is then run
        // directly.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ReflectionHelpers.<ActionMode>getField(activity, "actionMode").getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertFalse(new File(maps, "a.map").exists());
        assertEquals(1, list.getCount());
    }

    @Test
    public void withoutAMapTheMenuOpensTheSelectorWhichAsksForADownload() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        // With storage mounted and no map installed, the main menu starts the selector at once.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(MapSelectorActivity.class.getName(), next.getComponent().getClassName());
        // The selector is built from the menu's own intent, so any extras it carries are the ones
        // a real start would pass.
        Robolectric.buildActivity(MapSelectorActivity.class, next).setup();
        assertEquals(app.getString(R.string.download_required_msg), Screen.dialogMessage());
    }

    @Test
    public void downloadedMapZipIsInstalled() throws Exception {
        // Both the server's map list and the later read of the request's URL rely on this start.
        StandInServer.start();
        MapSelectorActivity activity = Robolectric.setupActivity(MapSelectorActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_primary_download_data));
        Background.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null // the list of the server's maps
                && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView() instanceof ListView);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((ListView) shadowOf(choice).getView()).performItemClick(null, 0, 0);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);

        // The host's DownloadManager fetches the zip and announces it.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        File zip = new File(maps, "Download/saint-exemple.zip");
        // The request's URL is opened directly and copied into the Download folder where the
        // request pointed; Files.copy fails if the file already exists.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, zip.toPath());
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Idling after the broadcast lets the receiver run and start the installer, whose intent
        // is then read from the application.
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(zip.getPath(), install.getStringExtra("MAP_PATH_KEY"));

        MapInstallerActivity installer = Robolectric.buildActivity(MapInstallerActivity.class, install).setup().get();
        // Installing runs in the background and the installer finishes itself when done, so the
        // test waits on isFinishing.
        Background.waitFor(installer::isFinishing);
        assertTrue(installer.isFinishing());
        // MapFileChecker confirms that the unpacked file is a valid map, not just that it exists.
        assertTrue(new MapFileChecker(new File(maps, "saint-exemple.map")).isMapValid());
        assertFalse(zip.exists());
    }

    @Test
    public void zipWithoutAValidMapInstallsNothing() throws Exception {
        File zip = new File(maps, "Download/bad.zip");
        // The Download folder may not exist yet in a fresh test, so it is created before the zip
        // is written.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("bad.map"));
            // The entry holds only a short text, so the checker must reject it as a map.
            out.write("mapsforge binary OSM but cut short".getBytes());
        }
        Robolectric.buildActivity(MapInstallerActivity.class, new Intent().putExtra("MAP_PATH_KEY", zip.getPath())).setup();
        Background.waitFor(() -> Screen.dialogMessage() != null);
        assertEquals(app.getString(R.string.map_error_download_msg), Screen.dialogMessage());
        // Neither the maps folder nor the Download folder may keep the rejected map.
        assertFalse(new File(maps, "bad.map").exists());
        assertFalse(new File(maps, "Download/bad.map").exists());
    }
}
