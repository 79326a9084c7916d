/*
 * Exercises the .cli client file that BlockFileWriter writes and reads. The tests cover a write
 * and read-back of a route's clients, the error for a repeated client when a downloaded zip is
 * prepared, a cancelled preparation, the error for a client that fails to parse, and a rewrite
 * that must not lose clients. Each test builds its own Activity and works in that activity's files
 * dir; a route with id 7 is written to 7.cli. The client helper gives every client the same order
 * line, location and ilot, so only the id and the address id differ.
 */
package app.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.RoundDownloadController;
import app.core.ZipManager;
import app.sync.PrepareRoundsTask;
import model.Address;
import model.Client;
import model.Demand;
import model.Geolocalisation;
import model.OrderLine;
import model.Portage;
import model.Route;

@RunWith(RobolectricTestRunner.class)
public class BlockFileWriterTest {

    /**
     * Line breaks in the portage info and in the address line check that multi-line text survives
     * the file. The lists are mutable ArrayLists, so later code can add to them.
     */
    static Client client(String id, int addressId) {
        Geolocalisation geo = new Geolocalisation();
        geo.setIlotId(7L);
        Location location = new Location("gps");
        location.setLatitude(47.5);
        location.setLongitude(-2.25);
        geo.setLocation(location);
        List<Geolocalisation> geos = new ArrayList<>(Collections.singletonList(geo));
        OrderLine line = new OrderLine(3, "Le Quotidien", "Morbihan", new Portage("Gate\ncode 12", "Dog"),
                "15/01/2025", "15/01/2025", 2, "", "", "G1");
        return new Client(new Address(id, "M. Le Goff", "", "1 rue\nBat A", "", "", "56250", addressId, geos),
                new ArrayList<>(Collections.singletonList(line)), new Demand(1));
    }

    @Test
    public void clientFileIsWrittenAndReadBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BlockFileWriter writer = new BlockFileWriter(activity);
        Route route = new Route(7, "Mairie");
        route.getClients().add(client("A", 1));
        // Both clients have id A but different address ids; both come back, in order. In the
        // duplicate test below, id and address id both repeat.
        route.getClients().add(client("A", 2));
        writer.writeRoute(route);

        Route back = new Route(7, "Mairie");
        // This overload reads 7.cli from the given directory into the empty route back.
        writer.writeRoute(activity.getFilesDir(), back);

        assertEquals(2, back.getClients().size());
        // Index 1 is the second client written, so its address id must be 2 rather than 1.
        Client a = back.getClients().get(1);
        assertEquals("A", a.getAddress().getId());
        assertEquals(2, a.getAddress().getAddressId());
        assertEquals("1 rue\nBat A", a.getAddress().getLine3());
        assertEquals(7L, (long) a.getAddress().getGeolocalisations().get(0).getIlotId());
        assertEquals(-2.25, a.getAddress().getGeolocalisations().get(0).getLocation().getLongitude(), 1e-9);
        assertEquals(1, a.getDemand().getLocateRequest());
        OrderLine line = a.getOrderLines().get(0);
        assertEquals(3, line.getProductId());
        assertEquals(2, line.getQuantity());
        assertEquals("Gate\ncode 12", line.getPortage().getInfo());
        assertEquals("Dog", line.getPortage().getAlert());
        // The date found on a product now stands on the root, where later reads take it.
        assertEquals("15/01/2025", new XmlCliFile(activity).readDistributionDate(
                new File(activity.getFilesDir(), "7.cli")));
    }

    @Test
    public void duplicateClientStopsTheDownloadedRounds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Route route = new Route(7, "Mairie");
        route.getClients().add(client("A", 1));
        route.getClients().add(client("B", 1));
        // The repeat of A with address id 1 comes after B, so the duplicate is not next to its
        // first occurrence.
        route.getClients().add(client("A", 1));
        new BlockFileWriter(activity).writeRoute(route);
        String download = RoundDownloadController.DOWNLOAD_DIR;
        new File(activity.getFilesDir(), download).mkdir();
        // The zip 101.zip, placed in the download directory, holds 7.cli and is the file that
        // PrepareRoundsTask is given.
        new ZipManager(activity).zipFiles(new String[] {"7.cli"}, download + "101.zip");

        String[] result = new String[2];
        // With Runnable::run as executor, the background work runs on this thread during
        // execute(); the idle below then delivers the result to the listener on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new PrepareRoundsTask(activity, Collections.singletonList("101.zip"), download,
                new ArrayList<>(), new PrepareRoundsTask.PrepareListener() {
                    public void onPrepared(boolean success, String title, String message, List<Long> ids) {
                        result[0] = success + " " + title;
                        result[1] = message;
                    }

                    public void onPrepareCancelled() {
                    }
                }).execute();
        shadowOf(Looper.getMainLooper()).idle();

        // result[0] joins the success flag and the title, so a failed preparation reads "false
        // Client file error".
        assertEquals("false Client file error", result[0]);
        assertEquals("The client file 7.cli is invalid.\nDuplicate client id: A", result[1]);
    }

    /** A preparation that the screen cancels (RoundDownloadController.cancelTasks on pause). */
    @Test
    public void cancelledPreparationClosesItsProgressDialog() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        boolean[] cancelled = new boolean[1];
        // This executor drops the work, so the background part never runs and the task stays
        // running until it is cancelled. The dialog opened at execute() is therefore still showing
        // when it is checked.
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        PrepareRoundsTask task = new PrepareRoundsTask(activity, new ArrayList<>(), RoundDownloadController.DOWNLOAD_DIR,
                new ArrayList<>(), new PrepareRoundsTask.PrepareListener() {
                    public void onPrepared(boolean success, String title, String message, List<Long> ids) {
                    }

                    public void onPrepareCancelled() {
                        cancelled[0] = true;
                    }
                });
        task.execute();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // cancel(true) posts the cancellation; the idle delivers it, so the listener is called and
        // the dialog is closed.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void brokenFileNamesTheLastClientRead() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        File file = new File(activity.getFilesDir(), "8.cli");
        // Client A parses fully; client B has the non-numeric address id x. The error message
        // names A, the last client read without error, and there is no duplicate id.
        Files.write(file.toPath(), "<cli><client id=\"A\"><produits/></client><client id=\"B\"><adresse_id>x</adresse_id></client></cli>".getBytes());
        CliParseResult result = new BlockFileWriter(activity).parseFile(file);
        assertEquals(true, result.isError());
        assertEquals("A", result.getErrorMessage());
        assertNull(result.getDuplicateId());
    }

    @Test
    public void clientThatCannotBeWrittenBackLeavesTheFileWhole() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        File file = new File(activity.getFilesDir(), "9.cli");
        // The second client has no id, so writing the file back fails on it.
        Files.write(file.toPath(), ("<cli><client id=\"A\"><adresse_id>1</adresse_id></client><client><adresse_id>2</adresse_id></client>"
                + "<client id=\"C\"><adresse_id>3</adresse_id></client></cli>").getBytes());
        BlockFileWriter writer = new BlockFileWriter(activity);
        // The route passed in is empty, so the clients come only from the existing 9.cli.
        writer.writeRoute(activity.getFilesDir(), new Route(9, "Port"));

        Route back = new Route(9, "Port");
        // A second read still finds all three clients, including the one without an id, so the
        // first call left 9.cli whole.
        writer.writeRoute(activity.getFilesDir(), back);
        assertEquals(3, back.getClients().size());
    }
}
