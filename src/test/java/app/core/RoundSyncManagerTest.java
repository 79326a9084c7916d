/*
 * Checks recovery of a journaled recording. addPosition and addRecord store fixes and
 * delivery-point clients in the TrackDatabase. A later sync turns them into the route's .rnt track
 * file, which TrackLoader reads back, and leaves the journal empty. The second test makes the
 * stored clients unreadable and expects the stop and its path to remain.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackDatabase;
import app.track3.TrackLoader;
import model.Address;
import model.Client;
import model.ClientGroup;
import model.Track;

@RunWith(RobolectricTestRunner.class)
public class RoundSyncManagerTest {

    @Test
    public void journalOfFixesIsRecoveredIntoTheTrackFile() {
        Context context = RuntimeEnvironment.getApplication();
        // As RecordController journals a recording: each fix, and the clients of a delivery point
        // on the fix where it was recorded.
        RoundSyncManager writer = new RoundSyncManager(context);
        // Five fixes 0.001 degrees of latitude apart, one second apart, with the record after fix
        // 2. The stop's path therefore runs from 47.660 to 47.662, and the remaining fixes form a
        // second track ending at 47.664.
        for (int i = 0; i < 5; i++) {
            // The first argument, 42, is the route id, and it names the file 42.rnt read below.
            writer.addPosition(42, 47.66 + i * 0.001, -2.75, 10, 1.5f, 90f, 5f, 1000L * i);
            if (i == 2) {
                // The client's address id, box position 2 and note must come back unchanged from
                // the track file.
                Client client = new Client(new Address("A", 1), 2, "Green box");
                writer.addRecord(new ClientGroup(new ArrayList<>(List.of(client)), "Porch"));
            }
        }

        // As the main menu does on its next start.
        new RoundSyncManager(context).sync();

        List<Track> tracks = new TrackLoader(context).readTrackFile(context.getFilesDir(), "42.rnt");
        assertEquals(2, tracks.size());
        Track stop = tracks.get(0);
        assertTrue(stop.hasDeliveryPoint());
        assertEquals("Porch", stop.getGroup().getNote());
        Client client = stop.getGroup().getClients().get(0);
        assertEquals("A", client.getAddress().getId());
        assertEquals(2, client.getBalPosition());
        assertEquals("Green box", client.getNote());
        assertEquals(47.66, stop.getLocations().get(0).getLatitude(), 1e-9);
        // The fix at which the record was taken (47.662) ends the stop's path.
        assertEquals(47.662, stop.getLocations().get(stop.getLocations().size() - 1).getLatitude(), 1e-9);
        Track rest = tracks.get(1);
        assertFalse(rest.hasDeliveryPoint());
        assertEquals(47.664, rest.getLocations().get(rest.getLocations().size() - 1).getLatitude(), 1e-9);
        TrackDatabase journal = new TrackDatabase(context);
        // After sync the journal holds no tracks, so a later start has nothing left to recover.
        assertFalse(journal.hasTracks());
        journal.close();
    }

    @Test
    public void stopWhoseClientsNoLongerReadKeepsItsPath() {
        Context context = RuntimeEnvironment.getApplication();
        RoundSyncManager writer = new RoundSyncManager(context);
        // Three fixes with the record after fix 1, so the stop's path should end at 47.661.
        for (int i = 0; i < 3; i++) {
            writer.addPosition(42, 47.66 + i * 0.001, -2.75, 0, 0, 0, 0, 1000L * i);
            if (i == 1) {
                writer.addRecord(new ClientGroup(new ArrayList<>(List.of(new Client(new Address("A", 1), 0, ""))), ""));
            }
        }
        // The stop's clients as a blob that does not deserialize.
        SQLiteDatabase journal = SQLiteDatabase.openDatabase(context.getDatabasePath("RoundNavigationData").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Changes only the rows that carry clients, in the TrackData table of the
        // RoundNavigationData database.
        journal.execSQL("UPDATE TrackData SET client_track = x'00' WHERE client_track IS NOT NULL");
        journal.close();

        new RoundSyncManager(context).sync();

        List<Track> tracks = new TrackLoader(context).readTrackFile(context.getFilesDir(), "42.rnt");
        assertEquals(2, tracks.size());
        assertTrue(tracks.get(0).hasDeliveryPoint());
        // The stop keeps its delivery point and its path, but its group comes back with no
        // clients.
        assertTrue(tracks.get(0).getGroup().getClients().isEmpty());
        assertEquals(47.661, tracks.get(0).getLocations().get(tracks.get(0).getLocations().size() - 1).getLatitude(), 1e-9);
    }
}
