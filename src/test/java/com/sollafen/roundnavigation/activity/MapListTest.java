/*
 * Tests the map download list of MapSelectorActivity against the server folder started in setUp. A
 * selector with no installed map first shows a "No map" dialog; listMaps dismisses it, triggers
 * the download menu item and waits for the dialog that the background listing opens. The tests
 * check that a missing map is handed to DownloadManager with the expected address and destination,
 * that pausing the screen closes the progress dialog of a listing that never runs, and that a
 * local map is offered only when its header differs from the server's copy.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.Background;
import testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    private File server;

    @Before
    public void setUp() throws Exception {
        // The server folder is kept because one test reads the map archive straight from it.
        server = StandInServer.start();
    }

    /** Opens the map selector (dismissing its first dialog) and lists the server's maps. */
    private AlertDialog listMaps(MapSelectorActivity activity) throws Exception {
        // Only the latest alert is dismissed, which covers the first call where "No map" is
        // showing and a later call where the previous list or message is showing.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_primary_download_data));
        // Background.awaitDialog is needed because the listing runs off the main thread.
        return Background.awaitDialog();
    }

    @Test
    public void missingMapIsListedAndHandedToTheDownloadManager() throws Exception {
        MapSelectorActivity activity = Robolectric.buildActivity(MapSelectorActivity.class).setup().get();
        assertEquals("No map", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        AlertDialog maps = listMaps(activity);
        assertEquals("Maps available", shadowOf(maps).getTitle());
        ListView list = (ListView) shadowOf(maps).getView();
        // The server offers a single map here, so its row is at position 0.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("Download", maps.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        maps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click queued, so the request has reached the
        // shadow DownloadManager before it is inspected.
        ShadowLooper.idleMainLooper();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://www.roundservice.example/data-rn/download-mobile-maps/saint-exemple.zip", request.getUri().toString());
        // The destination is compared as a URI path, the form in which the request holds it.
        assertEquals(new File(activity.getExternalFilesDir(null), "Download/saint-exemple.zip").toURI().getPath(),
                request.getDestination().getPath());
        assertEquals("Download started", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void leavingTheSelectorClosesTheProgressOfTheCancelledListing() {
        ShadowPausedAsyncTask.overrideExecutor(work -> { }); // the listing stays running
        ActivityController<MapSelectorActivity> screen = Robolectric.buildActivity(MapSelectorActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // "No map"
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_primary_download_data));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing the screen cancels the listing, and its progress dialog must then be hidden.
        screen.pause();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void localMapIsOfferedOnlyWhenTheServerDateDiffers() throws Exception {
        byte[] map;
        // The local map is built from the first entry of the server's zip, so before any change it
        // has the same bytes as the map the server lists.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(server, "maps/saint-exemple.zip")))) {
            in.getNextEntry();
            map = in.readAllBytes();
        }
        File local = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "saint-exemple.map");
        Files.write(local.toPath(), map);
        MapSelectorActivity activity = Robolectric.buildActivity(MapSelectorActivity.class).setup().get();
        // With identical bytes nothing needs downloading, so the list dialog carries a message
        // instead of rows.
        assertEquals("No map to download.", shadowOf(listMaps(activity)).getMessage());

        map[39] = 0; // another creation date in the header
        Files.write(local.toPath(), map);
        // listMaps dismisses the message dialog left by the first call before listing again.
        ListView list = (ListView) shadowOf(listMaps(activity)).getView();
        View row = list.getAdapter().getView(0, null, list);
        // With the header changed, the row of the same map shows its update marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.map_update).getVisibility());
    }
}
