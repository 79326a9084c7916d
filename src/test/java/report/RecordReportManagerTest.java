/*
 * Writes the record report for a route of three tracks with RecordReportManager and checks that
 * the counts it writes, as attributes in the file "7.cre", match the route's tracks.
 */
package report;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.Address;
import model.Client;
import model.ClientGroup;
import model.Demand;
import model.Route;
import model.Track;

@RunWith(RobolectricTestRunner.class)
public class RecordReportManagerTest {

    /**
     * A client with the given address id and a Demand built from request.
     */
    private static Client client(String id, int request) {
        return new Client(new Address(id, 1), new ArrayList<>(), new Demand(request));
    }

    /**
     * Fixes 0.001 degrees of latitude apart, about 111 m each, on one meridian; 0 points gives an
     * empty path.
     */
    private static List<Location> path(int points) {
        List<Location> path = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            Location location = new Location("gps");
            location.setLatitude(47.66 + i * 0.001);
            location.setLongitude(-2.75);
            path.add(location);
        }
        return path;
    }

    @Test
    public void reportCountsTheRoute() throws Exception {
        // An excluded delivery point with two clients, A with request 1 and B with 0, on a 2-point
        // path of about 111 m.
        Track excluded = new Track(new ClientGroup(new ArrayList<>(List.of(client("A", 1), client("B", 0))), ""), path(2));
        excluded.setDeliveryPoint(true);
        excluded.exclude();
        // A delivery point on a single fix whose group's first client list is empty, with client X
        // in the group's second list.
        Track ghost = new Track(new ClientGroup(new ArrayList<>(), new ArrayList<>(List.of(client("X", 0))), ""), path(1));
        ghost.setDeliveryPoint(true);
        // A track with client C and no fixes, marked immutable.
        Track unpositioned = new Track(new ClientGroup(new ArrayList<>(List.of(client("C", 0))), ""), path(0));
        unpositioned.setImmutable(true);
        Route route = new Route(7, "Mairie");
        route.setTracks(new ArrayList<>(List.of(excluded, ghost, unpositioned)));

        Context context = RuntimeEnvironment.getApplication();
        new RecordReportManager(context, "7.cre").writeReport(route);
        String report = new String(Files.readAllBytes(new File(context.getFilesDir(), "7.cre").toPath()), "UTF-8");

        // Each count is looked for as a plain substring of the report; the 111 m distance matches
        // the one 2-point path.
        String[] counts = {"distance=\"111\"", "nb_points_arret=\"2\"", "nb_points_arret_vides=\"1\"",
                "nb_points_arret_permanents=\"1\"", "nb_clients_a_reperer=\"1\"", "nb_traces_a_reenregistrer=\"1\"",
                "nb_clients_positionnes=\"2\"", "nb_clients_non_positionnes=\"1\"", "nb_clients_non_references=\"1\"",
                "nb_erreurs_trace_gps=\"1\""};
        for (String count : counts) {
            assertTrue(count + " in " + report, report.contains(count));
        }
    }
}
