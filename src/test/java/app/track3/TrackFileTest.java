/*
 * Tests how a route's recorded tracks are saved to its .rnt file and loaded back against its
 * client file. Each test writes route 7's client file, and some also write its tracks. It then
 * opens a round holding only route 7 through RoundLoadTask and checks the tracks it builds. The
 * tests also check how tracks left for later are merged or dropped. Async tasks are made to run
 * inline and the main looper is idled, so each load or save is finished before the next assertion.
 */
package app.track3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cli.BlockFileWriter;
import app.core.SessionStore;
import app.sync.ExitRoundTask;
import app.sync.RoundLoadTask;
import model.Address;
import model.Client;
import model.ClientGroup;
import model.Demand;
import model.Round;
import model.Route;
import model.Track;

@RunWith(RobolectricTestRunner.class)
public class TrackFileTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Writes route 7's client file with one client per id, each with no notes and demand 0,
     * replacing whatever an earlier call wrote.
     */
    private void writeClients(String... ids) {
        Route route = new Route(7, "Mairie");
        for (String id : ids) {
            route.getClients().add(new Client(new Address(id, 1), new ArrayList<>(), new Demand(0)));
        }
        new BlockFileWriter(activity).writeRoute(route);
    }

    /** Opens the round in the editor, its file names taken first when refresh is set, as the round list does. */
    private Round open(boolean refresh) {
        // Route 7 is the only route, so getRoutes().get(0) and getTrack(0) below refer to it.
        Round round = new Round(1, "Centre", new ArrayList<>(Collections.singletonList(new Route(7, "Mairie"))), 2);
        if (refresh) {
            round.loadRoutes(activity);
        }
        // The callback does nothing; the test reads the round it passed in, which the task fills
        // in place.
        new RoundLoadTask(activity, round, loaded -> { }).execute();
        // Idling runs the task's posted completion, so the round is fully loaded on return.
        shadowOf(Looper.getMainLooper()).idle();
        return round;
    }

    /** Points from north to north + 2, 0.001 degree apart. */
    private static List<Location> path(int north) {
        List<Location> path = new ArrayList<>();
        for (int i = north; i <= north + 2; i++) {
            Location location = new Location("gps");
            location.setLatitude(47.66 + i * 0.001);
            location.setLongitude(-2.75);
            path.add(location);
        }
        return path;
    }

    private static List<String> ids(List<Client> clients) {
        List<String> ids = new ArrayList<>();
        for (Client client : clients) {
            ids.add(client.getAddress().getId());
        }
        return ids;
    }

    @Test
    public void recordedTrackIsSavedOnExitAndLoadedWithTheClientFile() {
        // Runs AsyncTask background work on the calling thread, so execute() completes before
        // idle() delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SessionStore.setSession(activity, 0);
        writeClients("A", "B", "C");
        Round round = open(false);
        // Before anything is recorded the route's first track is pending and, as the later
        // assertions show, carries the clients.
        Track track = round.getTrack(0);
        assertTrue(track.isPending());
        List<Location> path = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(47.66 + i * 0.001);
            location.setLongitude(-2.75);
            path.add(location);
        }
        track.setLocations(path);
        track.setDeliveryPoint(true);
        track.getGroup().setNote("Porch");
        track.getGroup().getClients().get(0).setNote("Dog");
        // The exit task is what writes 7.rnt; the file's existence is checked right after the
        // looper has run it.
        new ExitRoundTask(activity, null, round, () -> { }).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(activity.getFilesDir(), "7.rnt").exists());

        // B has left the client file and D has joined it since the recording.
        writeClients("A", "C", "D");
        // With refresh set, loadRoutes reads the new client file before the load, so the saved
        // track is matched against A, C and D.
        Route route = open(true).getRoutes().get(0);
        List<Track> tracks = route.getTracks();
        assertEquals(2, tracks.size());
        Track saved = tracks.get(0);
        assertFalse(saved.isPending());
        assertTrue(saved.hasDeliveryPoint());
        assertTrue(saved.isJoined());
        assertEquals("Porch", saved.getGroup().getNote());
        assertEquals(47.66, saved.getLocations().get(0).getLatitude(), 1e-9);
        // B no longer in the client file is kept aside as an outside client rather than dropped.
        assertEquals(Collections.singletonList("B"), ids(saved.getGroup().getOutsideClients()));
        assertEquals(List.of("A", "C"), ids(saved.getGroup().getClients()));
        // The saved track holds the route's own client instance, not a copy read from the track
        // file, yet the note stored with the track is still applied to it.
        assertSame(route.getClients().get(0), saved.getGroup().getClients().get(0));
        assertEquals("Dog", saved.getGroup().getClients().get(0).getNote());
        // D, new since the recording, is not placed on the saved track; it lands on a new pending
        // track after it.
        assertTrue(tracks.get(1).isPending());
        assertEquals(Collections.singletonList("D"), ids(tracks.get(1).getGroup().getClients()));
    }

    @Test
    public void pickupModeKeepsALastTrackLeftForLaterThatNoStopCanTake() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Same setup as the first test but with session value 3 in place of 0.
        SessionStore.setSession(activity, 3);
        // A's stop, then a stretch past B without a stop, then C left for later.
        writeClients("A", "B", "C");
        // The stop covers latitudes 47.660 to 47.662 and the stretch 47.662 to 47.664, so they
        // share the point at 47.662.
        Track stop = new Track(new ClientGroup(new ArrayList<>(List.of(new Client(new Address("A", 1), 0, ""))), ""), path(0));
        stop.setDeliveryPoint(true);
        Track stretch = new Track(new ClientGroup(new ArrayList<>(List.of(new Client(new Address("B", 1), 0, ""))), ""), path(2));
        new TrackSaver(activity).saveTrack(activity.getFilesDir(), "7.rnt", new ArrayList<>(List.of(stop, stretch)));
        Route route = open(false).getRoutes().get(0);
        assertEquals(2, route.getTracks().size());
        Track last = route.getTracks().get(1);
        // 47.662 is the stretch's first point, so the last track follows the stretch while holding
        // only C, not B.
        assertEquals(47.662, last.getLocations().get(0).getLatitude(), 1e-9);
        assertEquals(Collections.singletonList("C"), ids(last.getGroup().getClients()));
        // The last track is built from two fragments in the segment map.
        assertEquals(2, route.getSegmentMap().get(last).size());

        // With no stop before it, the route's only track is kept, and the route then dropped.
        new File(activity.getFilesDir(), "7.rnt").delete();
        assertTrue(open(false).getRoutes().isEmpty());
    }

    @Test
    public void collapsingTheLastTracksLeftForLaterEndsPastTheList() {
        Track stop = new Track(new ClientGroup(), path(0));
        Track later = new Track(new ClientGroup(), new ArrayList<>());
        later.markPending();
        List<Track> tracks = new ArrayList<>(List.of(stop, later));
        Map<Track, List<Track>> fragments = new HashMap<>();
        fragments.put(stop, new ArrayList<>(List.of(stop)));
        fragments.put(later, new ArrayList<>(List.of(later)));
        // Collapsing at index 1 removes the pending track, and the returned index 1 equals the
        // list's new size, one past its last element.
        assertEquals(1, new SegmentSkipper(activity, tracks, fragments, null).collapseSegment(1));
        assertEquals(Collections.singletonList(stop), tracks);
    }
}
