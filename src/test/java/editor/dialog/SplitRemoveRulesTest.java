package editor.dialog;

import static app.delivery2.RouteBuilderTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.Address;
import model.Client;
import model.Track;

@RunWith(RobolectricTestRunner.class)
public class SplitRemoveRulesTest {

    @Test
    public void splitMarksTheEndOrCutsAfterAnExcludedTrack() {
        Track excluded = track(0, 2, true), path = track(2, 5, false);
        excluded.exclude();
        path.exclude();
        path.getGroup().setNote("old");
        List<Track> tracks = new ArrayList<>(Arrays.asList(excluded, path));
        SplitDialog split = new SplitDialog(null, null);

        // A tap on the last point of a path without a delivery point makes the path one.
        Location end = new Location(path.getLocations().get(3));
        assertSame(path, split.splitTrack(tracks, 1, 2, end));
        assertTrue(path.hasDeliveryPoint());
        assertEquals("", path.getGroup().getNote());
        assertEquals(2, tracks.size());

        // Elsewhere it cuts: the first part is a new delivery point, excluded after an excluded track.
        Location middle = new Location(path.getLocations().get(1));
        middle.setLatitude(middle.getLatitude() + 0.00009);
        Track first = split.splitTrack(tracks, 1, 1, middle);
        assertEquals(Arrays.asList(excluded, first, path), tracks);
        assertTrue(first.isExcluded() && first.hasDeliveryPoint());
        assertFalse(path.isExcluded());
        assertEquals(3, first.getLocations().size());
        assertEquals(3, path.getLocations().size());
    }

    @Test
    public void removeMergesIntoExcludedNeighboursOrDropsTheLastPoint() {
        Track separator = track(0, 2, true), current = track(2, 4, true), next = track(4, 6, true);
        separator.exclude();
        next.exclude();
        next.getGroup().getClients().add(new Client(new Address("C1", 1), 0, ""));
        List<Track> tracks = new ArrayList<>(Arrays.asList(separator, current, next));
        RemoveDialog remove = new RemoveDialog(null, null);

        // The excluded next track's clients join the excluded track before; current keeps no point.
        remove.removePoint(tracks, 1);
        assertEquals(Arrays.asList(separator, current), tracks);
        assertEquals(1, separator.getGroup().getClients().size());
        assertTrue(current.isExcluded());
        assertFalse(current.hasDeliveryPoint());

        // The last track only loses its delivery point.
        tracks = new ArrayList<>(Arrays.asList(next));
        remove.removePoint(tracks, 0);
        assertEquals(Arrays.asList(next), tracks);
        assertFalse(next.hasDeliveryPoint());
    }
}
