package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ActionMode;
import android.widget.ExpandableListView;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.track.TrackSerializer;
import model.ClientGroup;
import model.Track;
import testsupport.Background;

@RunWith(RobolectricTestRunner.class)
public class RoundSelectorActivityTest {

    private File files;
    private RoundSelectorActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        files = context.getFilesDir();
        Files.writeString(new File(files, "desc").toPath(), "<tournees>"
                + "<tournee id=\"101\" label=\"A\" statut=\"1\"><ilot id=\"1011\" label=\"A1\"/><ilot id=\"1012\" label=\"A2\"/></tournee>"
                + "<tournee id=\"102\" label=\"B\" statut=\"1\"><ilot id=\"1021\" label=\"B1\"/></tournee></tournees>");
        List<Location> points = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Location l = new Location("gps");
            l.setLatitude(48.1 + i / 1000.0);
            l.setLongitude(-1.6);
            points.add(l);
        }
        Track track = new Track(new ClientGroup(), points);
        Files.write(new File(files, "1011.rnt").toPath(), new TrackSerializer().writeTracks(Arrays.asList(track)));
        Files.write(new File(files, "1021.rnt").toPath(), new byte[] {1});
        Files.write(new File(files, "101_1.crl").toPath(), new byte[] {1});
        new File(context.getExternalFilesDir(null), "Download/").mkdirs();
        activity = Robolectric.buildActivity(RoundSelectorActivity.class,
                new Intent().putExtra("selector_key", 2)).setup().get();
        list = activity.getExpandableListView();
    }

    /** Long-clicks the row at this flat position and picks an item of the contextual bar. */
    private void pick(int position, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteRoundRemovesItsFilesAndItsEntry() throws Exception {
        pick(0, R.id.menu_delete_round);
        confirm();
        assertFalse(new File(files, "1011.rnt").exists());
        assertFalse(new File(files, "101_1.crl").exists());
        assertTrue(new File(files, "1021.rnt").exists());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertFalse(Files.readString(new File(files, "desc").toPath()).contains("1011"));
    }

    @Test
    public void deleteTrackOfOneRouteOrOfAWholeRound() {
        list.expandGroup(1);
        pick(2, R.id.menu_delete_track); // round B's only route
        confirm();
        assertFalse(new File(files, "1021.rnt").exists());
        assertTrue(new File(files, "1011.rnt").exists());
        pick(0, R.id.menu_delete_track); // all of round A
        confirm();
        assertFalse(new File(files, "1011.rnt").exists());
    }

    @Test
    public void copiedTrackIsPastedOntoAnotherRoute() throws Exception {
        list.expandGroup(0);
        pick(1, R.id.menu_copy_track); // A1
        pick(2, R.id.menu_paste_track); // A2, which has no track
        assertArrayEquals(Files.readAllBytes(new File(files, "1011.rnt").toPath()),
                Files.readAllBytes(new File(files, "1012.rnt").toPath()));
    }

    @Test
    public void exportedTrackIsSharedAsGpxThroughTheProvider() throws Exception {
        // FileProvider keeps its roots in a static cache, which outlives a test's files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        list.expandGroup(0);
        pick(1, R.id.menu_export_track);
        Intent[] chooser = new Intent[1];
        Background.until(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.sollafen.roundnavigation.provider", uri.getAuthority());
        File gpx = new File(new File(activity.getExternalFilesDir(null), "Download"), uri.getLastPathSegment());
        assertTrue(Files.readString(gpx.toPath()).contains("<trkpt lat=\"48.101\""));
    }
}
