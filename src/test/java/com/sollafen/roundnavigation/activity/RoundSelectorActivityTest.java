/*
 * Tests the long-click action bars of RoundSelectorActivity and UploaderActivity, plus track
 * export and cancellation of background work. setUp writes a local "desc" with round A (routes
 * 1011, 1012) and round B (route 1021). It also writes a real two-fix track for 1011 and one-byte
 * files for 1021.rnt, 101_1.crl and 1011.cre, then opens the selector with selector_key 2. pick
 * long-clicks a flat list position, reads the private actionMode field and fires one item of its
 * menu, then idles the main looper; tests then pass BUTTON_POSITIVE to Screen.answer. Assertions
 * check which files survive and how the lists and "desc" change.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ActionMode;
import android.widget.ExpandableListView;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.cli.XmlCliFile;
import app.core.ZipManager;
import app.track.TrackSerializer;
import model.Client;
import model.ClientGroup;
import model.Track;
import testsupport.Background;
import testsupport.Screen;

/** The contextual menus of the round lists: RoundSelectorActivity (edit mode) and UploaderActivity. */
@RunWith(RobolectricTestRunner.class)
public class RoundSelectorActivityTest {

    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private RoundSelectorActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        // Group 0 of the list is round A (id 101) and group 1 is round B (id 102).
        Files.writeString(new File(files, "desc").toPath(), "<tournees>"
                + "<tournee id=\"101\" label=\"A\" statut=\"1\"><ilot id=\"1011\" label=\"A1\"/><ilot id=\"1012\" label=\"A2\"/></tournee>"
                + "<tournee id=\"102\" label=\"B\" statut=\"1\"><ilot id=\"1021\" label=\"B1\"/></tournee></tournees>");
        // Two fixes at latitudes 48.1 and 48.101 with an empty ClientGroup. Only 1011.rnt holds a
        // parseable track, which the copy, paste and export tests need.
        Location a = new Location("gps");
        Location b = new Location("gps");
        a.setLatitude(48.1);
        b.setLatitude(48.101);
        byte[] track = new TrackSerializer().writeTracks(Arrays.asList(new Track(new ClientGroup(), Arrays.asList(a, b))));
        Files.write(new File(files, "1011.rnt").toPath(), track);
        // These files only have to exist; their single byte is never parsed in the tests that use
        // them.
        for (String name : new String[] {"1021.rnt", "101_1.crl", "1011.cre"}) {
            Files.write(new File(files, name).toPath(), new byte[] {1});
        }
        // selector_key 2 is the mode used by every test here except the recording test, which
        // builds its own selector with 0.
        activity = Robolectric.buildActivity(RoundSelectorActivity.class, new Intent().putExtra("selector_key", 2)).setup().get();
        list = activity.getExpandableListView();
    }

    /** Long-clicks the row at this flat position and picks an item of the contextual bar. */
    private static void pick(ExpandableListActivity activity, int position, int item) {
        ExpandableListView rows = activity.getExpandableListView();
        // The listener is called directly with a null view and id 0. Position is a flat position,
        // so once a group is expanded its children take the positions right after it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, 0);
        // Reads the activity's private actionMode field by reflection; the field must keep this
        // name or pick fails.
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        // Idling the main looper runs the work posted by the menu action before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteRoundRemovesItsFilesAndItsEntry() throws Exception {
        // Position 0 is round A with every group collapsed. Deleting it removes its track and its
        // 101_1.crl file, keeps round B's track and drops route 1011 from "desc".
        pick(activity, 0, R.id.menu_delete_round);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(files, "1011.rnt").exists());
        assertFalse(new File(files, "101_1.crl").exists());
        assertTrue(new File(files, "1021.rnt").exists());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertFalse(Files.readString(new File(files, "desc").toPath()).contains("1011"));
    }

    @Test
    public void tappedRouteLeavesTheStoredRoundWhole() throws Exception {
        activity.onChildClick(list, null, 0, 0, 0); // A1; the list shows round A cut down to it
        pick(activity, 1, R.id.menu_delete_round); // B
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        // "desc" still names route 1012, so tapping A1 did not write the trimmed round back when
        // round B was deleted.
        assertTrue(Files.readString(new File(files, "desc").toPath()).contains("1012"));
    }

    @Test
    public void routeTappedForRecordingWithTheLocationOffStaysListedWhole() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off before the recording selector (selector_key 0) is built, so tapping
        // a route cannot start recording.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RoundSelectorActivity recorder = Robolectric.buildActivity(RoundSelectorActivity.class,
                new Intent().putExtra("selector_key", 0)).setup().get();
        recorder.onChildClick(recorder.getExpandableListView(), null, 0, 0, 0); // A1: only the location dialog
        // No activity is started and round A still lists both of its routes.
        assertNull(shadowOf(recorder).getNextStartedActivity());
        assertEquals(2, recorder.getExpandableListView().getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void deleteTrackOfOneRouteOrOfAWholeRound() {
        // With B expanded, the positions are 0 = A, 1 = B and 2 = B1. Position 0 is still round A,
        // so the second delete takes every track of A.
        list.expandGroup(1);
        pick(activity, 2, R.id.menu_delete_track); // round B's only route
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(files, "1021.rnt").exists());
        assertTrue(new File(files, "1011.rnt").exists());
        pick(activity, 0, R.id.menu_delete_track); // all of round A
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(files, "1011.rnt").exists());
    }

    @Test
    public void copiedTrackIsPastedOntoAnotherRoute() throws Exception {
        // With A expanded, the positions are 0 = A, 1 = A1, 2 = A2 and 3 = B.
        list.expandGroup(0);
        pick(activity, 1, R.id.menu_copy_track); // A1
        pick(activity, 2, R.id.menu_paste_track); // A2, which has no track
        // The pasted track is a byte-for-byte copy of route 1011's track file.
        assertArrayEquals(Files.readAllBytes(new File(files, "1011.rnt").toPath()),
                Files.readAllBytes(new File(files, "1012.rnt").toPath()));
    }

    /**
     * Route 1011 recorded with a stop at each of the sample's first two clients, on a Paris phone
     * with no Download folder yet; then a second export whose file cannot be written.
     */
    @Test
    public void exportedTrackIsSharedAsGpxThroughTheProvider() throws Exception {
        // The sample 101.zip is read relative to the working directory and unzipped, so the test
        // uses real clients with addresses.
        new ZipManager(activity).unzip(new File("stubs/data/carrier1/envoi/101.zip"), files);
        List<Client> clients = new XmlCliFile(activity).read(new File(files, "1011.cli"));
        Location fix = new Location("gps");
        fix.setLatitude(48.101);
        fix.setTime(1736919001000L); // 05:30:01 UTC, 06:30:01 in Paris
        Track[] stops = new Track[2];
        for (int i = 0; i < 2; i++) {
            // Each Track holds one client, the sublist i..i+1 copied into its own list, plus the
            // same single fix. Marking each one as a delivery point makes the GPX name them DP1
            // and DP2.
            stops[i] = new Track(new ClientGroup(new ArrayList<>(clients.subList(i, i + 1)), ""), Arrays.asList(fix));
            stops[i].setDeliveryPoint(true);
        }
        Files.write(new File(files, "1011.rnt").toPath(), new TrackSerializer().writeTracks(Arrays.asList(stops)));
        // The default zone is saved and switched to Paris; the finally block restores it even if
        // the wait fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // FileProvider keeps its roots in a static cache, which outlives a test's files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        list.expandGroup(0);
        pick(activity, 1, R.id.menu_export_track);
        // A one-element array lets the lambda hand back the started intent, since a lambda cannot
        // assign a local variable.
        Intent[] chooser = new Intent[1];
        try {
            Background.waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The started intent is a chooser: its EXTRA_INTENT holds the share intent, whose
        // EXTRA_STREAM is the Uri of the file.
        Uri uri = chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.sollafen.roundnavigation.provider", uri.getAuthority());
        // The Uri's last segment names the GPX file inside Download under the external files
        // folder.
        String gpx = Files.readString(new File(activity.getExternalFilesDir(null), "Download/" + uri.getLastPathSegment()).toPath());
        assertTrue(gpx.contains("<trkpt lat=\"48.101\""));
        for (int i = 0; i < 2; i++) {
            assertTrue(gpx.contains("<name>DP" + (i + 1) + ":" + clients.get(i).getAddress().getName() + "</name>"));
        }
        assertTrue(gpx.contains(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"") && gpx.contains(" xsi:schemaLocation=\""));
        // Splitting on "xmlns:" gives one piece more than the number of matches, so exactly one
        // prefixed namespace (xsi) is declared.
        assertEquals(1, gpx.split("xmlns:").length - 1);
        // The time must be Instant's ISO form in UTC, ending in Z, even though the default zone is
        // Paris; an ele element must come right before it.
        assertTrue(gpx.matches("(?s).*<ele>[^<]*</ele>\\s*<time>" + Instant.ofEpochMilli(fix.getTime()) + "</time>.*"));
        File written = new File(activity.getExternalFilesDir(null), "Download/" + uri.getLastPathSegment());
        assertTrue(written.delete() && written.mkdir()); // a folder takes the file's name
        pick(activity, 1, R.id.menu_export_track);
        // The second export cannot write its file, so an error dialog shows
        // export_track_failed_msg and no chooser is started.
        assertEquals(activity.getString(R.string.export_track_failed_msg), shadowOf(Background.awaitDialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Leaving the screen cancels a running export or download; their progress dialogs close with them. */
    @Test
    public void leavingTheScreenClosesTheProgressOfItsTasks() {
        ShadowPausedAsyncTask.overrideExecutor(work -> { }); // the tasks stay running
        // The activity is built after the executor override, so its export and download tasks
        // never finish by themselves.
        ActivityController<RoundSelectorActivity> screen = Robolectric.buildActivity(RoundSelectorActivity.class,
                new Intent().putExtra("selector_key", 2)).setup();
        screen.get().getExpandableListView().expandGroup(0);
        pick(screen.get(), 1, R.id.menu_export_track);
        // A progress dialog appears as the export starts; pausing the screen closes it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.pause();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.resume();
        // The download menu item shows its own progress dialog, which a second pause closes as
        // well.
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_data));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.pause();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletedUploadLeavesTheUploaderListWithItsFiles() {
        // The uploader lists only rounds with files to send. Round A has 101_1.crl and 1011.cre;
        // round B has only a track.
        UploaderActivity uploader = Robolectric.setupActivity(UploaderActivity.class);
        assertEquals(1, uploader.getExpandableListView().getCount()); // round B has nothing to send
        pick(uploader, 0, R.id.menu_delete_upload);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting the upload removes round A's report files but keeps its track 1011.rnt.
        assertFalse(new File(files, "101_1.crl").exists());
        assertFalse(new File(files, "1011.cre").exists());
        assertTrue(new File(files, "1011.rnt").exists());
        assertEquals(0, uploader.getExpandableListView().getCount());
    }
}
