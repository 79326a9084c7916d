/*
 * Tests EditorActivity's map, list and stats tabs and its sub-screens, using a round written to
 * app storage before each test. AsyncTasks run inline, so loading and saving finish within each
 * call, and the main looper is idled after interactions to flush posted work. Tests read and
 * change the edited round through the static EditorActivity.round. Saving is checked by reading
 * the route's 71.rnt track file back with TrackLoader. All positions share one scheme: latitude
 * 47.66 plus 0.00018 per track point along longitude -2.75, with dx/75000 degrees of longitude for
 * dx metres east.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;

import app.cli.BlockFileWriter;
import app.cli.XmlCliFile;
import app.core.RoundManager;
import app.delivery.TripEditorFragment;
import app.track.TrackSerializer;
import app.track3.TrackLoader;
import com.mobeta.android.dslv.DragSortListView;
import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.roundnavigation.R;
import geo.GeoPoint;
import model.Geolocalisation;
import model.Address;
import model.Client;
import model.ClientGroup;
import model.Demand;
import model.OrderLine;
import model.Portage;
import model.Round;
import model.Route;
import model.Track;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor on round 7, route 71, as a recording leaves it: four delivery points on a line north
 * (points 0-3 C1 C2, 3-6 C3, 6-9 none, 9-12 C4 and C9, which the client file lacks) and C5, not
 * positioned, with a locate request.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    private Context context;
    private Round round;

    @Before
    public void writeRound() throws Exception {
        // Running each AsyncTask at once on the submitting thread makes loading and saving
        // synchronous.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        // Route 71 holds clients C1 to C5; C9 appears only in a track, so the editor counts it as
        // not found.
        Route route = new Route(71, "Mairie");
        for (int i = 1; i <= 5; i++) {
            route.getClients().add(client("C" + i, i));
        }
        new BlockFileWriter(context).writeRoute(route);
        List<Track> tracks = new ArrayList<>();
        tracks.add(track(0, "", "C1", "C2"));
        tracks.add(track(3, "gate", "C3"));
        tracks.add(track(6, ""));
        tracks.add(track(9, "", "C4", "C9"));
        tracks.get(0).markFirst();
        // The tracks go straight into 71.rnt, the file the editor loads and later saves.
        Files.write(new File(dir, "71.rnt").toPath(), new TrackSerializer().writeTracks(tracks));
        RoundManager manager = new RoundManager(context, new File(dir, "desc"));
        // Replacing, saving and then reloading means the round given to the editor is the one read
        // back from disk.
        manager.replaceRounds(Arrays.asList(new Round(7, "Centre", Arrays.asList(route), 1)), true);
        manager.saveRounds();
        manager.loadRounds();
        round = manager.getRounds().get(0);
    }

    private static Client client(String id, int n) {
        List<Geolocalisation> geolocalisations = new ArrayList<>();
        // Only C5 has a recorded position, at point 7.5 and 40 m east of the line. It also gets
        // Demand(1) where the others get the default, which is the locate request that a drop
        // later clears.
        if (n == 5) {
            geolocalisations.add(new Geolocalisation());
            geolocalisations.get(0).setLocation(new Location("gps"));
            geolocalisations.get(0).getLocation().setLatitude(47.66 + 7.5 * 0.00018);
            geolocalisations.get(0).getLocation().setLongitude(-2.75 + 40 / 75000.0);
        }
        Address address = new Address(id, "M. " + id, "", "", n + " rue de la Mairie", "", "56250 SAINT-EXEMPLE",
                n, geolocalisations);
        OrderLine line = new OrderLine(1, "Le Quotidien", "Morbihan", new Portage("", ""), "15/01/2025",
                "15/01/2025", 1, "", "", "");
        return new Client(address, new ArrayList<>(Arrays.asList(line)), new Demand(n == 5 ? 1 : Demand.DEFAULT));
    }

    /** A delivery point reached over three 20 m legs northwards from point start. */
    private static Track track(int start, String note, String... clientIds) {
        List<Location> locations = new ArrayList<>();
        // Each track takes points start to start+3, so neighbouring tracks share a boundary point:
        // track(0) ends at point 3, where track(3) starts.
        for (int i = start; i <= start + 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(47.66 + i * 0.00018);
            location.setLongitude(-2.75);
            locations.add(location);
        }
        List<Client> clients = new ArrayList<>();
        for (String id : clientIds) {
            // Track clients carry only an id and a number parsed from the digits after the letter,
            // so "C9" gives 9.
            clients.add(new Client(new Address(id, Integer.parseInt(id.substring(1))), 0, ""));
        }
        Track track = new Track(new ClientGroup(clients, note), locations);
        track.setDeliveryPoint(true);
        return track;
    }

    private EditorActivity open() {
        Intent intent = new Intent(context, EditorActivity.class).putExtra("ROUND_KEY", round);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        // Idling lets the activity's posted setup work finish before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void ok() {
        // Accepts the newest alert dialog, then idles so whatever the click posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void popup(EditorActivity activity, int item) {
        activity.findViewById(R.id.view_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item is fired through its listener, found by the menu id passed in.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Taps the map at point p of the tracks' line, east by dx metres. */
    private static void tap(EditorActivity activity, double p, double dx) {
        MapView map = activity.findViewById(R.id.mapView);
        // Uses the fixture's scheme: point p lies 0.00018·p degrees north of 47.66, and dx metres
        // east adds dx/75000 degrees.
        float x = map.longitudeToPixelX(-2.75 + dx / 75000), y = map.latitudeToPixelY(47.66 + p * 0.00018);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapTabEditsTracksAndDeliveryPoints() {
        EditorActivity activity = open();
        // This is the route's live track list, so later assertions see the editor's changes.
        List<Track> tracks = EditorActivity.round.getRoutes().get(0).getTracks();
        // Stepping to the next delivery point makes track 1 current, and the popups below act on
        // it.
        activity.findViewById(R.id.next_delivery_button).performClick();
        assertEquals(4, tracks.get(1).getType());

        popup(activity, R.id.popup_track);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) dialog.findViewById(R.id.keep_track)).setChecked(false);
        // With keep_track switched off, accepting the dialog excludes the current track.
        ok();
        assertTrue(tracks.get(1).isExcluded());

        popup(activity, R.id.popup_deliveryPoint);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.bloc_note)).setText("blue door");
        ((CheckBox) dialog.findViewById(R.id.immutable_delivery_point)).setChecked(true);
        // Idling lays out the dialog's client list so its first row can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) ((ListView) dialog.findViewById(R.id.listview_delivery_point)).getChildAt(0)
                .findViewById(R.id.editor_map_position_bal)).setSelection(2);
        // Idling delivers the spinner selection before the dialog is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        ok();
        // Spinner index 2 becomes the first client's box position.
        assertEquals(2, tracks.get(1).getGroup().getClients().get(0).getBalPosition());
        assertEquals("blue door", tracks.get(1).getGroup().getNote());
        assertTrue(tracks.get(1).isImmutable());

        tap(activity, 9, 0);
        ok();
        assertEquals(4, tracks.size());
        assertEquals(Arrays.asList("C4"), ids(tracks.get(2)));

        // A tap 3 m east of point 1.5 splits the first track there. The route grows to five
        // tracks, and the first keeps three of its four locations.
        tap(activity, 1.5, 3);
        ok();
        assertEquals(5, tracks.size());
        assertEquals(3, tracks.get(0).getLocations().size());

        MapView map = activity.findViewById(R.id.mapView);
        // A 300-pixel drag pans the map away from the current position, which brings up the
        // recenter button.
        drag(map, 10, 10, 310, 10);
        shadowOf(Looper.getMainLooper()).idle();
        View recenter = activity.findViewById(R.id.backToLocationButton);
        assertEquals(View.VISIBLE, recenter.getVisibility());
        recenter.performClick();
        assertEquals(47.66 + 0.75 * 0.00018, map.getLatitude(), 1e-5);
    }

    private static TripEditorFragment listTab(EditorActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("0");
        // The list tab has tag 0, and its fragment is found under the same tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (TripEditorFragment) activity.getFragmentManager().findFragmentByTag("0");
    }

    @Test
    public void listTabRegroupsClientsAndSavesThem() throws Exception {
        EditorActivity activity = open();
        TripEditorFragment list = listTab(activity);
        DragSortListView view = (DragSortListView) list.getListView();
        assertEquals(14, view.getAdapter().getCount());
        // Loading the route again lists its rows once.
        list.loadTrip(EditorActivity.round.getRoutes().get(0), 0, 0, false);
        assertEquals(14, view.getAdapter().getCount());
        // Moving row 13 to 7, clicking row 5 and long clicking row 7 lead to the saved second
        // track holding C3 then C5, with the note typed on C5.
        view.moveItem(13, 7);
        view.performItemClick(view.getChildAt(5), 5, 5);
        view.getOnItemLongClickListener().onItemLongClick(view, null, 7, 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.client_details_blocnote)).setText("dog");
        // The long click opened the client details dialog, whose note field was just filled.
        ok();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
        assertEquals(4, EditorActivity.round.getTrack(1).getType());
        // Back asks whether to save, and accepting writes 71.rnt, which is read back below.
        activity.onBackPressed();
        ok();
        List<Track> saved = new TrackLoader(context).readTrackFile(context.getFilesDir(), "71.rnt");
        assertEquals(Arrays.asList("C3", "C5"), ids(saved.get(1)));
        assertEquals("dog", saved.get(1).getGroup().getClients().get(1).getNote());
        // The C4 and C9 stop comes through the save unchanged.
        assertEquals(Arrays.asList("C4", "C9"), ids(saved.get(3)));
    }

    @Test
    public void listTabSearchesAndAnswersPortageRequests() {
        EditorActivity activity = open();
        TripEditorFragment list = listTab(activity);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
        // Submitting a client's name shows that client's address in a toast.
        search.setQuery("M. C4", true);
        assertEquals("4 rue de la Mairie, 56250 SAINT-EXEMPLE", ShadowToast.getTextOfLatestToast());

        // Row 13 is scrolled into view before lookup, because list children are indexed from the
        // first visible row.
        list.getListView().setSelection(13);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getListView().getChildAt(13 - list.getListView().getFirstVisiblePosition());
        row.findViewById(R.id.ar_indicator).performClick();
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner_response)).setSelection(Demand.RESPONSE_POSTPONED);
        // Answering the portage request as postponed removes its row, leaving 13.
        ok();
        assertEquals(13, list.getListView().getCount());
        activity.onBackPressed();
        ok();
        // After saving, a 71.crar file exists for the route.
        assertTrue(new File(context.getFilesDir(), "71.crar").exists());
    }

    private static String counts(EditorActivity activity) {
        String counts = "";
        // The stats buttons' texts are joined, each followed by a bar, in this fixed order, so one
        // string compares all eleven values.
        for (int id : new int[] {R.id.stats_editor_ilot_count, R.id.stats_editor_distance, R.id.stats_editor_delivery_point,
                R.id.stats_editor_delivery_point_ghost, R.id.stats_editor_immutable_delivery_point,
                R.id.stats_editor_positionned_client, R.id.stats_editor_non_positionned_client,
                R.id.stats_editor_portage_request_client, R.id.stats_editor_track_to_be_removed,
                R.id.stats_editor_not_found_clients, R.id.stats_editor_track_issue_count}) {
            counts += ((Button) activity.findViewById(id)).getText() + "|";
        }
        return counts;
    }

    @Test
    public void statsTabCountsAndDeletesGhostsAndNotFoundClients() {
        EditorActivity activity = open();
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.next_delivery_button).performClick();
        }
        tabs.setCurrentTabByTag("stats");
        // The distance of 240 m is twelve 20 m legs over four tracks. Four of five clients are
        // positioned (80%), one stop has no client, and C9 is the one not found.
        assertEquals("1|240 m|4|1|0|4 (80%)|1 (20%)|1|0|1|0|", counts(activity));
        // Deleting ghosts removes the stop with no clients, so delivery points drop from 4 to 3.
        activity.findViewById(R.id.stats_editor_delivery_point_ghost).performClick();
        ok();
        // Deleting not-found clients removes C9, so the saved third track, formerly the fourth,
        // holds C4 alone.
        activity.findViewById(R.id.stats_editor_not_found_clients).performClick();
        ok();
        assertEquals("1|240 m|3|0|0|4 (80%)|1 (20%)|1|0|0|0|", counts(activity));
        tabs.setCurrentTabByTag("map");
        assertEquals(4, EditorActivity.round.getTrack(0).getType());
        activity.onBackPressed();
        ok();
        List<Track> saved = new TrackLoader(context).readTrackFile(context.getFilesDir(), "71.rnt");
        assertEquals(Arrays.asList("C4"), ids(saved.get(2)));
        assertEquals(Arrays.asList("C5"), ids(saved.get(3)));
    }

    /** Runs the screen started for a result, lets act work on it and hands its result back. */
    private static <T extends Activity> T startedForResult(EditorActivity activity, Class<T> type, Consumer<T> act) {
        // Takes the intent the editor launched, builds that screen from it and lets act drive it.
        // The screen's result code and data are then handed back to the editor as the platform
        // would on finish.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        act.accept(screen);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void drag(View view, float x, float y, float toX, float toY) {
        // A drag is one down event, a single move straight to the end point, then an up event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void trackEditorReplacesTheCurrentTrack() {
        EditorActivity activity = open();
        Track track = EditorActivity.round.getTrack(0);
        List<Location> before = new ArrayList<>(track.getLocations());
        // First pass: the track editor is left with back, and the track must come out unchanged.
        shadowOf(activity).clickMenuItem(R.id.edit_track);
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the track is not parsed yet at the recenter
        startedForResult(activity, TrackEditorActivity.class, editor -> {
            editor.findViewById(R.id.backToLocationButton).performClick();
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            editor.onBackPressed();
        });
        assertEquals(before, track.getLocations());

        shadowOf(activity).clickMenuItem(R.id.edit_track);
        Location[] dropped = new Location[1];
        startedForResult(activity, TrackEditorActivity.class, editor -> {
            MapView map = editor.findViewById(R.id.mapView);
            // Grabs point 3, the end of the first track, and drags it 40 pixels east, recording
            // where it was dropped.
            float x = map.longitudeToPixelX(-2.75), y = map.latitudeToPixelY(47.66 + 3 * 0.00018);
            drag(map, x, y, x + 40, y);
            GeoPoint p = map.pixelsToGeoPoint(x + 40, y);
            dropped[0] = new Location("gps");
            dropped[0].setLatitude(p.getLatitude());
            dropped[0].setLongitude(p.getLongitude());
            editor.findViewById(R.id.confirmTrackEditorBtn).performClick();
        });
        Location end = track.getLocations().get(track.getLocations().size() - 1);
        // Confirming moves the first track's end to the drop point, and the second track's start
        // with it, each within 0.5 m.
        assertTrue(end.distanceTo(dropped[0]) < 0.5);
        assertTrue(EditorActivity.round.getTrack(1).getLocations().get(0).distanceTo(dropped[0]) < 0.5);
    }

    @Test
    public void movedDeliveryPointsRebuildTheRoute() {
        EditorActivity activity = open();
        listTab(activity);
        shadowOf(activity).clickMenuItem(R.id.move_delivery_point);
        startedForResult(activity, DeliveryPointMovingActivity.class, mover -> {
            ((DragSortListView) mover.getListView()).moveItem(2, 1);
            // In the mover, moving row 2 to row 1 swaps the order of two delivery points before
            // confirming.
            shadowOf(mover).clickMenuItem(R.id.confirm_menu);
        });
        List<Track> tracks = EditorActivity.round.getRoutes().get(0).getTracks();
        // After the move, C3's stop is third and its path runs from point 9 back to point 6, the
        // reverse of its recording. Track 1 is cut to two locations.
        assertEquals(Arrays.asList("C3"), ids(tracks.get(2)));
        assertEquals(2, tracks.get(1).getLocations().size());
        assertEquals(47.66 + 9 * 0.00018, tracks.get(2).getLocations().get(0).getLatitude(), 1e-9);
        assertEquals(47.66 + 6 * 0.00018, tracks.get(2).getLocations().get(3).getLatitude(), 1e-9);
    }

    /**
     * As a recording leaves C5 for later: a path on past the last stop (ending at a stop when
     * stop), then C5 with no path.
     */
    private void leaveC5ForLater(boolean stop) throws Exception {
        // Starts from the saved file and adds a path over points 12 to 15 as a fifth track. A
        // sixth track then holds C5 with no locations.
        List<Track> tracks = new TrackLoader(context).readTrackFile(context.getFilesDir(), "71.rnt");
        tracks.add(track(12, ""));
        // Index 4 is the path just added, and stop decides whether it ends at a delivery point.
        tracks.get(4).setDeliveryPoint(stop);
        tracks.add(new Track(new ClientGroup(new ArrayList<>(Arrays.asList(new Client(new Address("C5", 5), 0, ""))), ""), new ArrayList<>()));
        Files.write(new File(context.getFilesDir(), "71.rnt").toPath(), new TrackSerializer().writeTracks(tracks));
    }

    @Test
    public void clientLeftForLaterIsListedAndKeptWhenDeliveryPointsMove() throws Exception {
        leaveC5ForLater(false);
        EditorActivity activity = open();
        // There are 15 rows, one more than the 14 the list shows without C5 left for later.
        assertEquals(15, listTab(activity).getListView().getCount());
        shadowOf(activity).clickMenuItem(R.id.move_delivery_point);
        startedForResult(activity, DeliveryPointMovingActivity.class, mover -> {
            ((DragSortListView) mover.getListView()).moveItem(3, 0);
            // Moving row 3 to the top reorders the stops before confirming.
            shadowOf(mover).clickMenuItem(R.id.confirm_menu);
        });
        List<Track> tracks = EditorActivity.round.getRoutes().get(0).getTracks();
        // C5 moves with the stop before it; the path past the last stop now starts at the new one.
        assertEquals(Arrays.asList("C5"), ids(tracks.get(1)));
        assertEquals(47.66 + 15 * 0.00018, tracks.get(tracks.size() - 1).getLocations().get(1).getLatitude(), 1e-9);
    }

    @Test
    public void ghostStopBeforeAClientLeftForLaterIsDeletedAndTheClientKept() throws Exception {
        leaveC5ForLater(true);
        EditorActivity activity = open();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("stats");
        activity.findViewById(R.id.stats_editor_delivery_point_ghost).performClick();
        ok();
        // Both empty stops are gone; the last one only lost its stop, C5 stays after it.
        assertEquals("1|300 m|3|0|0|4 (80%)|1 (20%)|1|0|1|0|", counts(activity));
        // C5 is now the fifth track, right after the path that lost its stop.
        assertEquals(Arrays.asList("C5"), ids(EditorActivity.round.getTrack(4)));
    }

    @Test
    public void backSavesTheRouteOnlyWhenAsked() throws Exception {
        EditorActivity activity = open();
        File rnt = new File(context.getFilesDir(), "71.rnt"), cli = new File(context.getFilesDir(), "71.cli");
        // The files are kept byte for byte, so a declined save can be shown to leave them
        // unchanged.
        byte[] rntBefore = Files.readAllBytes(rnt.toPath()), cliBefore = Files.readAllBytes(cli.toPath());
        popup(activity, R.id.popup_deliveryPoint);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bloc_note)).setText("x");
        ok();
        activity.onBackPressed();
        // Answering no to the save question closes the editor without writing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(Arrays.equals(rntBefore, Files.readAllBytes(rnt.toPath())));
        assertTrue(Arrays.equals(cliBefore, Files.readAllBytes(cli.toPath())));

        // Yes, after C5 is dragged from its address onto the delivery point of C3.
        activity = open();
        MapView map = activity.findViewById(R.id.mapView);
        // The drag starts at C5's recorded position, point 7.5 and 40 m east, and ends on point 6,
        // where C3's stop ends.
        drag(map, map.longitudeToPixelX(-2.75 + 40 / 75000.0), map.latitudeToPixelY(47.66 + 7.5 * 0.00018),
                map.longitudeToPixelX(-2.75), map.latitudeToPixelY(47.66 + 6 * 0.00018));
        // Accepting the drop puts C5 into C3's group.
        ok();
        activity.onBackPressed();
        ok();
        List<Track> saved = new TrackLoader(context).readTrackFile(context.getFilesDir(), "71.rnt");
        assertEquals(Arrays.asList("C3", "C5"), ids(saved.get(1)));
        // Index 4 is C5, the fifth client written, and its locate request is cleared in the saved
        // 71.cli.
        assertEquals(0, new XmlCliFile(context).read(cli).get(4).getDemand().getLocateRequest());
    }

    @Test
    public void clientDragEndedByACancelLeavesNothingSelected() {
        EditorActivity activity = open();
        MapView map = activity.findViewById(R.id.mapView);
        float x = map.longitudeToPixelX(-2.75 + 40 / 75000.0), y = map.latitudeToPixelY(47.66 + 7.5 * 0.00018);
        // The dialog shown so far is kept, so a new dialog after the gestures would show that a
        // client was dropped.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)); // C5
        // The cancel must end the press on C5, so the next gesture cannot carry it.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        // A drag from where no client is, onto the delivery point of C3, pans the map.
        drag(map, x + 100, y, map.longitudeToPixelX(-2.75), map.latitudeToPixelY(47.66 + 6 * 0.00018));
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog appeared, so the drag only panned the map.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static List<String> ids(Track track) {
        // Collects the ids of the track's clients in order, so groups compare as lists.
        List<String> ids = new ArrayList<>();
        for (Client client : track.getGroup().getClients()) {
            ids.add(client.getAddress().getId());
        }
        return ids;
    }
}
