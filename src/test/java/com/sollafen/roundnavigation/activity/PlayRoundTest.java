/*
 * Plays a delivery round through PlaySummaryActivity and RoundActivity with simulated GPS fixes.
 * writeRound unpacks round 101, optionally records one track per client ending at STOP1, STOP2 and
 * STOP3, and writes the desc list; openSummary, confirm, walk, skipToClients, notDelivered and
 * exit then act as the user in that order, exit returning the .crl report. fix advances the shared
 * clock field one second per fix. The tests cover a full round, resuming and restarting after an
 * interruption, the summary's export and GPS check, a client left for later, and the PORTEUR flow
 * writing a .crar report.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import app.cli.XmlCliFile;
import app.core.HabilitationPrefs;
import app.core.RoundManager;
import app.core.SessionStore;
import app.core.ZipManager;
import app.track3.TrackSaver;
import app.util.DateUtils;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import model.Client;
import model.ClientGroup;
import model.Round;
import model.Route;
import model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays round 101 (route 1011: three clients of the stand-in's sample, each at the end of a
 * recorded track) from its summary to its reports, with GPS fixes along the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRoundTest {
    /**
     * START to STOP1 runs 0.001° north (about 111 m); each later leg goes 0.0006° east (about 45 m
     * at this latitude) to a corner, then 0.0004° north (about 44 m) to the next stop.
     */
    static final double[] START = {47.6610, -2.7510}, STOP1 = {47.6620, -2.7510},
            CORNER1 = {47.6620, -2.7504}, STOP2 = {47.6624, -2.7504},
            CORNER2 = {47.6624, -2.7498}, STOP3 = {47.6628, -2.7498};

    private Context context;
    private File dir;
    private ShadowLocationManager gps;
    /**
     * Time of the last simulated fix in milliseconds; it starts at 0 and only grows.
     */
    private long clock;

    @Before
    public void setUp() throws Exception {
        // Called here too, so a cache left by an earlier test class is cleared before this test's
        // provider lookups.
        forgetProviderRoots();
        context = RuntimeEnvironment.getApplication();
        dir = context.getFilesDir();
        // AsyncTasks run at once on the calling thread, so background work has finished before
        // each call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // DEPOSITAIRE is the default habilitation here; the PORTEUR test overrides it.
        HabilitationPrefs.setHabilitation(context, "DEPOSITAIRE");
    }

    /** FileProvider keeps the roots it read for the whole JVM, while each test has its own dirs. */
    @After
    public void forgetProviderRoots() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The round's files as a download and a recording leave them: the desc list, the route's
     * client file (today's) and, when tracked, its track file.
     */
    private List<Client> writeRound(boolean tracked) {
        // The round archive is read from the stubs folder relative to the working directory.
        new ZipManager(context).unzip(new File("stubs/data/carrier1/envoi/101.zip"), dir);
        XmlCliFile cli = new XmlCliFile(context);
        List<Client> clients = cli.read(new File(dir, "1011.cli"));
        if (tracked) {
            List<Track> tracks = new ArrayList<>();
            // Client 0's track ends at STOP1, client 1's reaches STOP2 through CORNER1, and client
            // 2's reaches STOP3 through CORNER2.
            tracks.add(stop(clients.get(0), path(START, STOP1)));
            tracks.add(stop(clients.get(1), path(STOP1, CORNER1, STOP2)));
            tracks.add(stop(clients.get(2), path(STOP2, CORNER2, STOP3)));
            new TrackSaver(context).saveTrack(dir, "1011.rnt", tracks);
        } else {
            // Without tracks the first client gets a locate request instead, which the PORTEUR
            // test answers.
            clients.get(0).getDemand().setLocateRequest(1);
        }
        cli.write(new File(dir, "1011.cli"), clients, DateUtils.getCurrentDate(context));
        RoundManager rounds = new RoundManager(context, new File(dir, "desc"));
        // The desc list holds one round, 101, with the single route 1011 whose files were just
        // written.
        rounds.replaceRounds(Arrays.asList(new Round(101, "Tournée Centre",
                new ArrayList<>(Arrays.asList(new Route(1011, "Centre - Mairie"))), 1)), true);
        rounds.saveRounds();
        return clients;
    }

    private static Track stop(Client client, List<Location> points) {
        // Each stop groups a single client, in a mutable list.
        Track track = new Track(new ClientGroup(new ArrayList<>(Arrays.asList(client)), ""), points);
        track.setDeliveryPoint(true);
        return track;
    }

    private static Location at(double[] p) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p[0]);
        l.setLongitude(p[1]);
        return l;
    }

    /** Points about 6 m apart through the corners. */
    private static List<Location> path(double[]... corners) {
        List<Location> points = new ArrayList<>();
        // For each leg, points i = 0..7 step an eighth of the way, leaving the leg's end to the
        // next leg's i = 0; path(START, STOP1) gives 8 points from 47.6610 up to 47.661875, then
        // STOP1 itself.
        for (int c = 0; c + 1 < corners.length; c++) {
            for (int i = 0; i < 8; i++) {
                points.add(at(new double[] {corners[c][0] + (corners[c + 1][0] - corners[c][0]) * i / 8,
                        corners[c][1] + (corners[c + 1][1] - corners[c][1]) * i / 8}));
            }
        }
        // The last corner is added here once, since no following leg starts at it.
        points.add(at(corners[corners.length - 1]));
        // A few metres on, as a walker goes past the stop.
        points.add(at(new double[] {corners[corners.length - 1][0] + 0.00004, corners[corners.length - 1][1]}));
        return points;
    }

    private static void idle() {
        // Runs everything queued on the main looper, so callbacks posted by a fix or click have
        // happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(Location l) {
        // Each fix comes one second after the previous; time and elapsed realtime are set from the
        // same value, in ms and ns, so the two agree.
        clock += 1000;
        l.setTime(clock);
        l.setElapsedRealtimeNanos(clock * 1000000L);
        gps.simulateLocation(l);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Returns the most recent alert, which the helpers treat as the one the last step opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private PlaySummaryActivity openSummary() {
        RoundManager rounds = new RoundManager(context, new File(dir, "desc"));
        rounds.loadRounds();
        Intent intent = new Intent(context, PlaySummaryActivity.class)
                .putExtra("ROUND_KEY", rounds.getPendingRounds().get(0));
        ActivityController<PlaySummaryActivity> c = Robolectric.buildActivity(PlaySummaryActivity.class, intent).create();
        // A device's TabHost selects its first tab as it is added; Robolectric's doesn't.
        ((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(0);
        PlaySummaryActivity summary = c.start().postCreate(null).resume().visible().get();
        idle();
        return summary;
    }

    /** Confirms the summary, answers the resume prompt when there is one, opens the round. */
    private ActivityController<RoundActivity> confirm(PlaySummaryActivity summary, Boolean resume) {
        shadowOf(summary).clickMenuItem(R.id.confirm_menu);
        idle();
        // null means no resume prompt is expected; true answers it positively (resume) and false
        // negatively (restart).
        if (resume != null) {
            dialog().getButton(resume ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        Intent next = shadowOf(summary).getNextStartedActivity();
        assertEquals(RoundActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RoundActivity> round = Robolectric.buildActivity(RoundActivity.class, next).setup();
        idle();
        // A first fix at START gives the round a position before the test walks.
        fix(at(START));
        return round;
    }

    private void walk(List<Location> path) {
        for (Location l : path) {
            fix(l);
        }
    }

    /** Skips to the stop's clients with the next button, confirming. */
    private static void skipToClients(RoundActivity round) {
        round.findViewById(R.id.next_delivery_button).performClick();
        ok(dialog());
    }

    /** Unticks the first line of the delivery dialog, then says how many were not delivered and why. */
    private static void notDelivered(int countPosition, int reason) {
        ListView lines = dialog().findViewById(R.id.listview_delivery);
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.sel).performClick();
        ok(dialog());
        ListView missing = (ListView) shadowOf(dialog()).getView();
        View row = missing.getAdapter().getView(0, null, missing);
        Spinner count = row.findViewById(R.id.spinner_count);
        // Listeners are called directly with the chosen positions; in the reports below, count
        // position 1 gave qte_non_livree 1 and position 0 gave qte_non_livree 2, while the reason
        // position appears unchanged as motif_non_livraison.
        count.getOnItemSelectedListener().onItemSelected(count, null, countPosition, countPosition);
        Spinner why = row.findViewById(R.id.spinner_reason);
        why.getOnItemSelectedListener().onItemSelected(why, null, reason, reason);
        // Rows bound again (as on a scroll) show and keep what was picked.
        ((BaseAdapter) missing.getAdapter()).notifyDataSetChanged();
        idle();
        // getChildAt(0) is the row laid out again after the change, so this checks that the
        // adapter keeps the picked reason.
        assertEquals(reason, ((Spinner) missing.getChildAt(0).findViewById(R.id.spinner_reason)).getSelectedItemPosition());
        ok(dialog());
    }

    private String exit(ActivityController<RoundActivity> round) throws Exception {
        // Back asks for confirmation; accepting it finishes the round and leaves the report.
        round.get().onBackPressed();
        ok(dialog());
        assertTrue(round.get().isFinishing());
        // The report is the first file ending in .crl; .crltmp names do not match that suffix, and
        // null is returned if there is none.
        for (String name : dir.list()) {
            if (name.endsWith(".crl")) {
                return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
            }
        }
        return null;
    }

    @Test
    public void playedRoundEndsWithTheCountsInItsReport() throws Exception {
        writeRound(true);
        PlaySummaryActivity summary = openSummary();
        assertEquals("3", text(summary, R.id.stats_clients_to_serve_count));
        ActivityController<RoundActivity> controller = confirm(summary, null);
        RoundActivity round = controller.get();
        // A DEPOSITAIRE round stores session 2; the PORTEUR test expects 3.
        assertEquals(2, SessionStore.getSession(context));
        assertEquals("M. Le Goff", text(round, R.id.actionIndicatorLine1));

        // 30 m east of the track: the panel points back to it.
        fix(at(new double[] {START[0] + 0.0003, START[1] + 0.0004}));
        assertEquals(View.VISIBLE, round.findViewById(R.id.traceinfoview).getVisibility());
        // The speech engine's init is reported as successful, so later guidance is spoken and can
        // be read back.
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        walk(path(START, STOP1));
        // A note edited from a line reaches the delivery dialog, which redraws its lines.
        AlertDialog delivery = dialog();
        ListView lines = delivery.findViewById(R.id.listview_delivery);
        // A one-element array lets the anonymous observer set a flag that the test reads.
        boolean[] redrawn = {false};
        lines.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        // Row 1's note button opens the note editor over the delivery dialog; its text is then set
        // and confirmed.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.mini_bloc_note).performClick();
        ((EditText) dialog().findViewById(R.id.client_details_blocnote)).setText("Chien");
        ok(dialog());
        assertTrue(redrawn[0]);
        // The delivery dialog is still held in delivery, so it is confirmed once the note dialog
        // has closed.
        ok(delivery);
        assertEquals("Mme Tanguy", text(round, R.id.actionIndicatorLine1));
        // The round goes on past midnight: its progress stays in the one file.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        fix(at(STOP1));
        assertEquals("dans 42 mètres, tournez à gauche", shadowOf(voice).getLastSpokenText());
        walk(path(STOP1, CORNER1, STOP2));
        // At the second stop one copy is left undelivered for reason 2, as the report check below
        // expects.
        notDelivered(1, 2);
        walk(path(STOP2, CORNER2, STOP3));
        // At STOP3 the delivery dialog is confirmed as shown, which ends the round.
        ok(dialog());
        assertEquals(context.getString(R.string.end_of_round), text(round, R.id.actionIndicatorLine1));

        // Whitespace is stripped so the report can be matched as one string whatever its layout.
        String crl = exit(controller).replaceAll("\\s+", "");
        // Client C10111 has only a delivered count; C10112 also has the undelivered count and
        // reason entered at the second stop.
        assertTrue(crl, crl.contains("<clientid=\"C10111\"adresse_id=\"10111\"><produitid=\"1\"><qte_livree>1</qte_livree></produit>"));
        assertTrue(crl, crl.contains("<clientid=\"C10112\"adresse_id=\"10112\"><produitid=\"1\"><qte_livree>1</qte_livree>"
                + "<qte_non_livree>1</qte_non_livree><motif_non_livraison>2</motif_non_livraison>"));
        // Every line has its count: the progress file is gone.
        assertFalse(Arrays.toString(dir.list()).contains(".crltmp"));
    }

    @Test
    public void resumedRoundKeepsTheCountsEnteredBeforeTheInterruption() throws Exception {
        writeRound(true);
        ActivityController<RoundActivity> first = confirm(openSummary(), null);
        // The first skip and confirmation serve the first stop's clients; the second skip reaches
        // the next client, where the missing count is entered.
        skipToClients(first.get());
        ok(dialog());
        skipToClients(first.get());
        notDelivered(0, 3);
        // Tearing the activity down mid-round interrupts it; the entered counts must survive in
        // the progress file.
        first.pause().stop().destroy();

        // Answering the resume prompt positively continues the round at the third client.
        ActivityController<RoundActivity> again = confirm(openSummary(), true);
        assertEquals("M. Guillou", text(again.get(), R.id.actionIndicatorLine1));
        again.get().findViewById(R.id.get_info_stats_button).performClick();
        // The stats title ends with the round's progress, 50% at this point.
        assertTrue(shadowOf(dialog()).getTitle().toString().endsWith("(50%)"));
        // Skipping the round's last track ends on its clients as on the others.
        skipToClients(again.get());
        ok(dialog());
        String crl = exit(again).replaceAll("\\s+", "");
        assertTrue(crl, crl.contains("<clientid=\"C10111\"adresse_id=\"10111\"><produitid=\"1\"><qte_livree>1</qte_livree></produit>"));
        // The count position 0 and reason 3 entered before the interruption appear as
        // qte_non_livree 2 and motif 3.
        assertTrue(crl, crl.contains("<produitid=\"1\"><qte_non_livree>2</qte_non_livree><motif_non_livraison>3</motif_non_livraison>"));
    }

    @Test
    public void restartedRoundDropsTheProgress() {
        writeRound(true);
        ActivityController<RoundActivity> first = confirm(openSummary(), null);
        skipToClients(first.get());
        ok(dialog());
        first.pause().stop().destroy();
        // Leaving mid-round keeps a .crltmp progress file.
        assertTrue(Arrays.toString(dir.list()).contains(".crltmp"));

        // Answering the prompt negatively starts again at the first client and removes the
        // progress file.
        ActivityController<RoundActivity> again = confirm(openSummary(), false);
        assertEquals("M. Le Goff", text(again.get(), R.id.actionIndicatorLine1));
        assertFalse(Arrays.toString(dir.list()).contains(".crltmp"));
    }

    @Test
    public void summaryExportsTheDistributionListAndWantsGpsToStart() throws Exception {
        writeRound(true);
        // Made by the first export.
        File download = new File(context.getExternalFilesDir(null), "Download");
        PlaySummaryActivity summary = openSummary();
        // All three clients are positioned by the tracks written above, hence "3 (100%)".
        assertEquals("3 (100%)", text(summary, R.id.stats_editor_positionned_client));
        assertEquals("Le Quotidien Édition Morbihan 4\nLe Dimanche Édition Morbihan 1", text(summary, R.id.stats_products_to_serve));
        summary.findViewById(R.id.generate_distribution_list).performClick();
        // The share intent is wrapped in a chooser, so the file intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The CSV is taken as the first file listed in the Download folder.
        File csv = download.listFiles()[0];
        assertEquals("content://com.sollafen.roundnavigation.provider/download/" + csv.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(4, lines.size());
        // Four lines are expected; the one at index 1 holds name, address, product and count, each
        // quoted and separated by semicolons.
        assertEquals("\"Mme Tanguy\";\"3 place de la Mairie, 56250 SAINT-EXEMPLE\";\"Le Quotidien Édition Morbihan\";\"2\"", lines.get(1));
        // A file that cannot be written is not shared.
        csv.delete();
        csv.mkdir();
        summary.findViewById(R.id.generate_distribution_list).performClick();
        assertNull(shadowOf(summary).getNextStartedActivity());

        TabHost tabs = summary.findViewById(android.R.id.tabhost);
        // Each tab is selected and the looper idled so its fragment exists before it is looked up
        // by tag.
        tabs.setCurrentTab(1);
        idle();
        assertEquals(4, ((ListFragment) summary.getFragmentManager().findFragmentByTag("distribution_list")).getListAdapter().getCount());
        tabs.setCurrentTab(2);
        idle();
        assertTrue(((ListFragment) summary.getFragmentManager().findFragmentByTag("0")).getListAdapter().getCount() > 3);
        tabs.setCurrentTab(0);
        idle();
        // With GPS off, confirming shows the GPS dialog and starts no round.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(summary).clickMenuItem(R.id.confirm_menu);
        assertEquals(context.getString(R.string.gps_disabled_dlg_msg), shadowOf(dialog()).getMessage());
        assertNull(shadowOf(summary).getNextStartedActivity());
    }

    @Test
    public void clientLeftForLaterIsToPositionAfterTheStopBeforeIt() {
        List<Client> clients = writeRound(true);
        // As a recording that left Mme Tanguy for later writes the track file.
        new TrackSaver(context).saveTrack(dir, "1011.rnt", new ArrayList<>(Arrays.asList(stop(clients.get(0), path(START, STOP1)),
                new Track(new ClientGroup(new ArrayList<>(Arrays.asList(clients.get(1))), ""), new ArrayList<>()),
                stop(clients.get(2), path(STOP1, CORNER1, STOP2, CORNER2, STOP3)))));
        // The middle client's track has no points, so confirming the first stop's clients leaves
        // that client as the next one to position.
        RoundActivity round = confirm(openSummary(), null).get();
        walk(path(START, STOP1));
        ok(dialog());
        assertEquals(context.getString(R.string.status_position_client), text(round, R.id.actionIndicatorLine1));
        assertEquals("Mme Tanguy", text(round, R.id.actionIndicatorLine2));
    }

    @Test
    public void porteurAnswersThePortageRequestThenServes() throws Exception {
        // PORTEUR is set before the round is written, and writeRound(false) writes no track file,
        // so the summary reports degraded mode with all three clients unpositioned.
        HabilitationPrefs.setHabilitation(context, "PORTEUR");
        writeRound(false);
        PlaySummaryActivity summary = openSummary();
        assertEquals(context.getString(R.string.yes), text(summary, R.id.stats_degraded_mode));
        assertEquals("3 (100%)", text(summary, R.id.stats_editor_non_positionned_client));
        summary.findViewById(R.id.stats_editor_non_positionned_client).performClick();
        ListView tracks = (ListView) shadowOf(dialog()).getView();
        assertEquals(2, tracks.getAdapter().getCount());
        assertEquals("1", ((TextView) tracks.getAdapter().getView(1, null, tracks).findViewById(R.id.item_nb)).getText());
        ActivityController<RoundActivity> controller = confirm(summary, null);
        RoundActivity round = controller.get();
        // A PORTEUR round stores session 3.
        assertEquals(3, SessionStore.getSession(context));
        assertEquals(context.getString(R.string.status_next_address_to_locate), text(round, R.id.actionIndicatorLine1));

        // The first client has the locate request, so its dialog asks for an answer: response 1
        // with reason 2, recorded below as reponse_reperage 1 and motif_refus_portage 2.
        round.findViewById(R.id.next_delivery_button).performClick();
        ((Spinner) dialog().findViewById(R.id.spinner_response)).setSelection(1);
        ((Spinner) dialog().findViewById(R.id.spinner_reason)).setSelection(2);
        ok(dialog());
        ok(dialog());
        // The other two clients are served through the next button, one confirmation each, which
        // ends the round.
        for (int i = 0; i < 2; i++) {
            round.findViewById(R.id.next_delivery_button).performClick();
            ok(dialog());
        }
        assertEquals(context.getString(R.string.end_of_round), text(round, R.id.actionIndicatorLine1));
        exit(controller);
        // PORTEUR answers go to a .crar file named after the route, read directly because exit
        // only looks for a .crl.
        String crar = new String(Files.readAllBytes(new File(dir, "1011.crar").toPath()), "UTF-8").replaceAll("\\s+", "");
        assertTrue(crar, crar.contains("<clientid=\"C10111\"adresse_id=\"10111\"><reponse_reperage>1</reponse_reperage><motif_refus_portage>2</motif_refus_portage></client>"));
    }
}
