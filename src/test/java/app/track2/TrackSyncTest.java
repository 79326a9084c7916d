package app.track2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.cli.XmlCliFile;
import app.core.RoundDownloadController;
import app.track3.TrackLoader;
import app.track3.TrackSaver;
import model.Address;
import model.Client;
import model.ClientGroup;
import model.Demand;
import model.Geolocalisation;
import model.Round;
import model.Route;
import model.Track;

@RunWith(RobolectricTestRunner.class)
public class TrackSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Location point(int north) {
        Location location = new Location("gps");
        location.setLatitude(47.66 + north * 0.001);
        location.setLongitude(-2.75);
        return location;
    }

    /** Chains the tracks, each given as its start and end point, and names them by their index. */
    private String chain(int[]... tracks) {
        TrackSync sync = new TrackSync(context, new ArrayList<>(), "");
        Map<String, TrackSync.Candidate> candidates = new LinkedHashMap<>();
        List<Track> all = new ArrayList<>();
        for (int[] ends : tracks) {
            Track track = new Track(new ClientGroup(), new ArrayList<>(Arrays.asList(point(ends[0]), point(ends[1]))));
            TrackSync.Candidate candidate = sync.new Candidate(new Geolocalisation());
            candidate.setTrack(track);
            candidates.put("k" + all.size(), candidate);
            all.add(track);
        }
        StringBuilder result = new StringBuilder();
        for (List<Track> chain : new TrackChainer().chainTracks(candidates)) {
            for (Track track : chain) {
                result.append(all.indexOf(track));
            }
            result.append(';');
        }
        return result.toString();
    }

    @Test
    public void everyTrackEndsUpInOneChain() {
        // A closed loop, and a second track leaving where another ends, start chains of their own.
        assertEquals("01;", chain(new int[] {0, 1}, new int[] {1, 0}));
        assertEquals("01;2;", chain(new int[] {0, 1}, new int[] {1, 2}, new int[] {1, 3}));
        // An out-and-back trip reached from another track ends the chain instead of looping.
        assertEquals("012;", chain(new int[] {0, 1}, new int[] {1, 2}, new int[] {2, 1}));
    }

    /** Route 1's client file in folder, with client A recorded on route 5. */
    private File recordedOnRoute5(String name) {
        File folder = new File(context.getFilesDir(), name);
        folder.mkdirs();
        Geolocalisation record = new Geolocalisation();
        record.setIlotId(5L);
        record.setLocation(point(0));
        Client client = new Client(new Address("A", "", "", "", "", "", "", 1, new ArrayList<>(List.of(record))),
                new ArrayList<>(), new Demand(0));
        new XmlCliFile(context).write(new File(folder, "1.cli"), Collections.singletonList(client), null);
        return folder;
    }

    @Test
    public void clientLeftForLaterOnAnotherRouteIsPlacedAtItsRecord() {
        File folder = recordedOnRoute5("left");
        Track later = new Track(new ClientGroup(new ArrayList<>(List.of(new Client(new Address("A", 1), 0, ""))), ""),
                new ArrayList<>());
        new TrackSaver(context).saveTrack(folder, "5.rnt", new ArrayList<>(List.of(later)));

        assertEquals(List.of(1L), new TrackSync(context, new ArrayList<>(), "left/").saveMergedTracks());
        Track placed = new TrackLoader(context).readTrackFile(folder, "1.rnt").get(0);
        assertEquals(47.66, placed.getLocations().get(0).getLatitude(), 1e-9);
    }

    @Test
    public void failedDownloadLeavesNoStaleTrack() throws Exception {
        // Route 5 is in round 50, whose zip only the server has.
        File folder = recordedOnRoute5("sync");
        // A zip of that round left from an earlier download.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "50.zip")))) {
            zip.putNextEntry(new ZipEntry("5.rnt"));
            zip.write(1);
        }
        List<RoundDownloadController.SelectableRound> sources = List.of(new RoundDownloadController(context, 0, null)
                .new SelectableRound(new Round(50, "Nord", new ArrayList<>(List.of(new Route(5, "Gare"))), 1), true));

        // The request fails (no server answers), so the stale zip is not taken for the round's.
        new TrackSync(context, sources, "sync/").saveMergedTracks();

        assertFalse(new File(folder, "5.rnt").exists());
    }
}
