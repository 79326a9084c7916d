package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.activity.MainMenuActivity;
import com.sollafen.roundnavigation.activity.RoundActivity;
import com.sollafen.roundnavigation.activity.RoundSelectorActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.cli.XmlCliFile;
import app.core.RoundManager;
import app.core.RoundSyncManager;
import app.core.ZipManager;
import app.track.TrackDatabase;
import app.track3.TrackLoader;
import app.util.DateUtils;
import model.Address;
import model.Client;
import model.ClientGroup;
import model.Round;
import model.Route;
import model.Track;

/**
 * Records round 101 of the stand-in data (routes 1011 and 1012, three clients each) from the main
 * menu, with GPS fixes from the host's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordRoundTest {
    private Context context;
    private ActivityController<RoundSelectorActivity> selector;
    private RoundActivity round;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_license_habilitation_key), "DEPOSITAIRE").commit();
        // As a download leaves them: the round list in desc, the routes' client files from the zip.
        RoundManager manager = new RoundManager(context, new File(context.getFilesDir(), "desc"));
        manager.replaceRounds(Arrays.asList(new Round(101, "Tournée Centre", new ArrayList<>(Arrays.asList(
                new Route(1011, "Centre - Mairie"), new Route(1012, "Centre - Gare"))), 1)), true);
        manager.saveRounds();
        new ZipManager(context).unzip(new File("stubs/data/carrier1/envoi/101.zip"), context.getFilesDir());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main menu, record, then the round in the selector. */
    private void openRound() {
        openRound(-1);
    }

    /** Main menu, record, then the round in the selector, or its route at child. */
    private void openRound(int child) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.record_round_button).performClick();
        selector = Robolectric.buildActivity(RoundSelectorActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        ExpandableListView list = selector.get().getExpandableListView();
        list.expandGroup(0);
        list.performItemClick(null, child + 1, 0);
        round = Robolectric.buildActivity(RoundActivity.class, shadowOf(selector.get()).getNextStartedActivity()).setup().get();
        idle();
    }

    /** Fix i, about 33 m north of fix i - 1, one second later. */
    private void fix(int i) {
        fix(i, i, 0);
    }

    /** Fix i at second i, some 33 m north and 30 m east per step of a starting point. */
    private void fix(int i, int north, int east) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6600 + north * 0.0003);
        location.setLongitude(-2.7520 + east * 0.0004);
        location.setTime(1000L * i);
        location.setElapsedRealtimeNanos(1000000000L * i);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private void fixes(int from, int to) {
        for (int i = from; i <= to; i++) {
            fix(i);
        }
    }

    private void click(int id) {
        round.findViewById(id).performClick();
        idle();
    }

    private void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private String status() {
        return ((TextView) round.findViewById(R.id.actionIndicatorLine1)).getText() + " / "
                + ((TextView) round.findViewById(R.id.actionIndicatorLine2)).getText();
    }

    private void exit() {
        round.onBackPressed();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(round.isFinishing());
    }

    /** Each track of a .rnt as its locations' count and its clients' ids, a "*" for a delivery point. */
    private String tracks(String file) {
        StringBuilder result = new StringBuilder();
        for (Track track : new TrackLoader(context).readTrackFile(context.getFilesDir(), file)) {
            result.append(track.getLocations().size()).append(track.hasDeliveryPoint() ? "*" : "");
            for (Client client : track.getGroup().getClients()) {
                result.append(' ').append(client.getAddress().getId());
            }
            result.append(';');
        }
        return result.toString();
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), file).toPath()), "UTF-8");
    }

    /** The fixes journalled for route 1011 (one more per client pick, which starts a track). */
    private int journalledFixes() {
        TrackDatabase journal = new TrackDatabase(context);
        int count = 0;
        for (Track track : journal.loadTracks(1011)) {
            count += track.getLocations().size();
        }
        journal.close();
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordsARoundWithTwoClientPicks() throws Exception {
        openRound();
        fixes(1, 3);
        assertEquals("Next client, not positioned / M. Le Goff", status());
        click(R.id.add_client_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Next client, not positioned / Mme Tanguy", status());
        fixes(4, 5);
        // The closed track's delivery point is drawn at its last fix, red while current.
        MapView map = round.findViewById(R.id.mapView);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(map.longitudeToPixelX(-2.7520), map.latitudeToPixelY(47.6609)));
        // Next leaves the route's other clients for later and goes on with route 1012.
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Recording route Centre - Gare", ((TextView) ShadowToast.getLatestToast().getView()).getText());
        fixes(6, 8);
        click(R.id.add_client_button);
        // The first row starts selected; the second is ticked too, so both close this track.
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_clients);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.sel).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        fix(9);
        // On the last route, next stops the recording.
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("End of the recording / ", status());
        exit();

        assertEquals("4* C10111;4;0 C10112 C10113;", tracks("1011.rnt"));
        assertEquals("4* C10121 C10122;3;0 C10123;", tracks("1012.rnt"));
        String report = read("1011.cre");
        assertTrue(report, report.contains("<ilot id=\"1011\" distance=\"133\" nb_points_arret=\"1\" nb_points_arret_vides=\"0\""
                + " nb_points_arret_permanents=\"0\" nb_clients_a_reperer=\"0\" nb_traces_a_reenregistrer=\"0\""
                + " nb_clients_positionnes=\"1\" nb_clients_non_positionnes=\"2\" nb_clients_non_references=\"0\""
                + " nb_erreurs_trace_gps=\"0\">"));
        assertTrue(read("1012.cre").contains("nb_points_arret=\"1\""));
        // The journal is spent, so the next start does not rewrite the tracks from it.
        assertEquals(0, journalledFixes());

        selector.pause().resume();
        ListView list = selector.get().getExpandableListView();
        ImageView trace = selector.get().getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.trace);
        assertEquals(R.drawable.ic_trace, shadowOf(trace.getDrawable()).getCreatedFromResId());

        // Recording route 1011 again offers the clients left for later after the path past its stop.
        openRound(0);
        fix(3);
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Position the client / Mme Tanguy", status());
    }

    @Test
    public void pickWithNoClientMakesAnEmptyDeliveryPoint() throws Exception {
        openRound();
        fixes(1, 3);
        click(R.id.add_client_button);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = picker.findViewById(R.id.listview_clients);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.sel).performClick();
        picker.findViewById(R.id.immutable_delivery_point_cb).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        fixes(4, 5);
        exit();

        assertEquals("4*;4;0 C10111 C10112 C10113;", tracks("1011.rnt"));
        String report = read("1011.cre");
        assertTrue(report, report.contains("nb_points_arret=\"1\" nb_points_arret_vides=\"1\" nb_points_arret_permanents=\"1\""));
    }

    @Test
    public void journalOfAnInterruptedRecordingBecomesTheTrackFile() throws Exception {
        openRound(0);
        fixes(1, 3);
        click(R.id.add_client_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        fixes(4, 5);
        // The app dies here; the next start of the main menu recovers the journal.
        Robolectric.buildActivity(MainMenuActivity.class).setup();

        assertEquals("4* C10111;4;", tracks("1011.rnt"));
        assertEquals(0, journalledFixes());
    }

    @Test
    public void pauseStopsRecordingUntilResumed() {
        openRound();
        fixes(1, 2);
        click(R.id.pause_button);
        ImageView pause = round.findViewById(R.id.pause_button);
        assertEquals(R.drawable.ic_pause_on, shadowOf(pause.getDrawable()).getCreatedFromResId());
        assertEquals("Recording paused", ((TextView) ShadowToast.getLatestToast().getView()).getText());
        fixes(3, 4);
        assertEquals(2, journalledFixes());

        click(R.id.pause_button);
        assertEquals(R.drawable.ic_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        assertEquals("Recording resumed", ((TextView) ShadowToast.getLatestToast().getView()).getText());
        // The last fix seen while paused is recorded on resume.
        assertEquals(3, journalledFixes());
    }

    @Test
    public void cancelledPickerRestoresRecording() {
        openRound();
        fixes(1, 2);
        click(R.id.add_client_button);
        assertFalse(round.findViewById(R.id.add_client_button).isEnabled());
        fix(3);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(round.findViewById(R.id.add_client_button).isEnabled());
        fix(4);
        assertEquals(3, journalledFixes());
        assertEquals("Next client, not positioned / M. Le Goff", status());
    }

    /**
     * Route 1011 as recorded before with clients C10111 and C10113 only, through the journal's
     * recovery: C10112 is then to record between them.
     */
    private void recordedWithoutSecondClient() {
        RoundSyncManager journal = new RoundSyncManager(context);
        for (int i = 1; i <= 8; i++) {
            journal.addPosition(1011, 47.6600 + i * 0.0003, -2.7520, 0, 0, 0, 0, 1000L * i);
            if (i == 3 || i == 6) {
                List<Client> clients = Arrays.asList(new Client(new Address(i == 3 ? "C10111" : "C10113", i == 3 ? 10111 : 10113), 0, ""));
                journal.addRecord(new ClientGroup(new ArrayList<>(clients), ""));
            }
        }
        journal.sync();
    }

    @Test
    public void recordsOnlyTheNewPartOfARecordedRoute() {
        recordedWithoutSecondClient();
        openRound();
        // At the end of the first track, next closes it (delivery dialog) and the route to record
        // follows.
        fix(3);
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Position the client / Mme Tanguy", status());
        fix(4, 3, 1);
        fix(5, 3, 2);
        click(R.id.add_client_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("M. Guillou / 5 place de la Mairie, 56250 SAINT-EXEMPLE", status());
        // Back onto the recorded track up to its next delivery point.
        fix(6, 5, 0);
        fix(7, 6, 0);
        exit();

        assertEquals("4* C10111;4* C10112;4* C10113;4;", tracks("1011.rnt"));
    }

    @Test
    public void cancelledRequestGoesOnRecording() {
        recordedWithoutSecondClient();
        // Mme Tanguy has a request to answer.
        XmlCliFile cli = new XmlCliFile(context);
        File file = new File(context.getFilesDir(), "1011.cli");
        List<Client> clients = cli.read(file);
        clients.get(1).getDemand().setLocateRequest(1);
        cli.write(file, clients, DateUtils.getCurrentDate(context));
        openRound();
        fix(3);
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        fix(4, 3, 1);
        fix(5, 3, 2);
        click(R.id.add_client_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        fix(6, 5, 0);
        fix(7, 6, 0);
        exit();

        assertEquals("4* C10111;4* C10112;4* C10113;4;", tracks("1011.rnt"));
    }

    @Test
    public void skippingARouteToRecordKeepsItsClientsForLater() {
        recordedWithoutSecondClient();
        openRound();
        fix(1);
        // Far from the end of the first track, next asks whether to skip the route to record.
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        exit();

        assertEquals("4* C10111;0 C10112;5* C10113;4;", tracks("1011.rnt"));

        // Recording the route again offers the client left for later after the first stop.
        openRound();
        fix(3);
        click(R.id.next_delivery_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Position the client / Mme Tanguy", status());
    }
}
