/*
 * Checks that RoundManager saves its round list to the desc file and that a new manager on the
 * same file reloads names, ids, status, routes and file names. It also checks that deleting a
 * round removes its own files and leaves those of another round whose numbers overlap. Finally,
 * replacing the list without append leaves out a round whose id is not already there.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.Round;
import model.Route;

@RunWith(RobolectricTestRunner.class)
public class RoundManagerTest {

    private static Round round(int id, String label, long routeId) {
        // Each round holds one route named after the label plus " 1"; the last argument, 1, is the
        // status read back as getStatus.
        return new Round(id, label, new ArrayList<>(Collections.singletonList(new Route(routeId, label + " 1"))), 1);
    }

    @Test
    public void roundListIsSavedReloadedAndOneRoundDeletedWithItsFilesOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        File desc = new File(dir, "desc");
        RoundManager manager = new RoundManager(context, desc);
        // Nord is passed first and Centre second, yet after reload the list starts with Centre.
        manager.replaceRounds(List.of(round(10, "Nord", 100), round(1, "Centre", 10)), true);
        manager.saveRounds();
        // Round 1 holds route 10; round 10 holds route 100.
        for (String name : new String[] {"10.cli", "10.rnt", "1_5.crl", "100.cli", "10_7.crl"}) {
            new File(dir, name).createNewFile();
        }

        RoundManager reloaded = new RoundManager(context, desc);
        reloaded.loadRounds();
        Round centre = reloaded.getRounds().get(0);
        assertEquals("Centre", centre.getName());
        assertEquals(1, centre.getId());
        assertEquals(1, centre.getStatus());
        assertEquals(10, centre.getRoutes().get(0).getId());
        assertEquals("Centre 1", centre.getRoutes().get(0).getName());
        assertEquals("10.rnt", centre.getRoutes().get(0).getTrackFile());
        // Only 1_5.crl counts for round 1; 10_7.crl belongs to round 10.
        assertEquals(Collections.singletonList("1_5.crl"), centre.getFileNames());
        assertTrue(centre.isUpdatable());

        // Removes route 10's .cli and .rnt and round 1's .crl, and also updates desc, so the
        // manager built below loads only round 10.
        reloaded.deleteRound(centre);
        for (String name : new String[] {"10.cli", "10.rnt", "1_5.crl"}) {
            assertFalse(name, new File(dir, name).exists());
        }
        for (String name : new String[] {"100.cli", "10_7.crl"}) {
            assertTrue(name, new File(dir, name).exists());
        }
        RoundManager after = new RoundManager(context, desc);
        after.loadRounds();
        assertEquals(1, after.getRounds().size());
        assertEquals(10, after.getRounds().get(0).getId());

        // Without append, as the route assignment saves, a round of another id is left out.
        after.replaceRounds(List.of(round(10, "Nord bis", 100), round(3, "Sud", 300)), false);
        // Nord bis replaces round 10 because the ids match, and round 3 is not added.
        assertEquals(1, after.getRounds().size());
        assertEquals("Nord bis", after.getRounds().get(0).getName());
    }
}
