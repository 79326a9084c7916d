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
import java.util.List;

import app.cli.BlockFileWriter;
import app.core.SessionStore;
import app.sync.ExitRoundTask;
import app.sync.RoundLoadTask;
import model.Address;
import model.Client;
import model.Demand;
import model.Round;
import model.Route;
import model.Track;

@RunWith(RobolectricTestRunner.class)
public class TrackFileTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private void writeClients(String... ids) {
        Route route = new Route(7, "Mairie");
        for (String id : ids) {
            route.getClients().add(new Client(new Address(id, 1), new ArrayList<>(), new Demand(0)));
        }
        new BlockFileWriter(activity).writeRoute(route);
    }

    /** Opens the round in the editor, its file names taken first when refresh is set, as the round list does. */
    private Round open(boolean refresh) {
        Round round = new Round(1, "Centre", new ArrayList<>(Collections.singletonList(new Route(7, "Mairie"))), 2);
        if (refresh) {
            round.loadRoutes(activity);
        }
        new RoundLoadTask(activity, round, loaded -> { }).execute();
        shadowOf(Looper.getMainLooper()).idle();
        return round;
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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SessionStore.setSession(activity, 0);
        writeClients("A", "B", "C");
        Round round = open(false);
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
        new ExitRoundTask(activity, null, round, () -> { }).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(activity.getFilesDir(), "7.rnt").exists());

        // B has left the client file and D has joined it since the recording.
        writeClients("A", "C", "D");
        Route route = open(true).getRoutes().get(0);
        List<Track> tracks = route.getTracks();
        assertEquals(2, tracks.size());
        Track saved = tracks.get(0);
        assertFalse(saved.isPending());
        assertTrue(saved.hasDeliveryPoint());
        assertTrue(saved.isJoined());
        assertEquals("Porch", saved.getGroup().getNote());
        assertEquals(47.66, saved.getLocations().get(0).getLatitude(), 1e-9);
        assertEquals(Collections.singletonList("B"), ids(saved.getGroup().getOutsideClients()));
        assertEquals(List.of("A", "C"), ids(saved.getGroup().getClients()));
        assertSame(route.getClients().get(0), saved.getGroup().getClients().get(0));
        assertEquals("Dog", saved.getGroup().getClients().get(0).getNote());
        assertTrue(tracks.get(1).isPending());
        assertEquals(Collections.singletonList("D"), ids(tracks.get(1).getGroup().getClients()));
    }
}
