/*
 * Opens each screen of the app under Robolectric and checks what it shows as soon as it is up.
 * Before each test, installRounds gives the device an id, turns automatic time on, mounts storage
 * and makes AsyncTasks run inline, then copies the round description to "desc" and unzips rounds
 * 101 and 102 into the files dir. open and next chain a caller to its callee: next takes the
 * intent the previous screen started and checks its target class, and open parcels that intent,
 * builds and sets up the activity, idles the main looper so async results land, and asserts the
 * screen stayed open.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.cli.BlockFileWriter;
import app.core.CredentialStore;
import app.core.HabilitationPrefs;
import app.core.RoundManager;
import app.core.ZipManager;
import app.track3.TrackSaver;
import com.sollafen.roundnavigation.R;
import model.Client;
import model.ClientGroup;
import model.Round;
import model.Route;
import model.Track;
import report.RecordReportManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Every screen opens as its caller starts it and shows its data: rounds 101 and 102 of the
 * stand-in's data (stubs/data/carrier1) are installed in the files dir as a download leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    /**
     * The app's files dir, where the rounds are installed and where the tests write route, track
     * and report files that the screens then read.
     */
    private File dir;

    /**
     * Runs before every test, so each test starts from the same two freshly installed rounds.
     */
    @Before
    public void installRounds() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device: its id, automatic time on, storage mounted, and the clock at today (the
        // framework's clock starts in 1970 under Robolectric).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c2b9d4e61");
        // Automatic time is on, as the screens may expect of a device.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tasks run at once; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Everything below lands in the internal files dir, which is where round() and the screens
        // look for it.
        dir = app.getFilesDir();
        // The description is stored under the name "desc", and round() opens that same name, so
        // the two must stay in step.
        Files.copy(Paths.get("stubs/data/carrier1/tournees.xml"), new File(dir, "desc").toPath());
        // Two archives give two installed rounds; the selector test counts exactly two entries.
        for (String zip : new String[] {"101", "102"}) {
            new ZipManager(app).unzip(new File("stubs/data/carrier1/envoi/" + zip + ".zip"), dir);
        }
    }

    /**
     * Loads the installed rounds from "desc" and returns the first one; loadRounds runs before
     * getRounds so that the list is filled.
     */
    private Round round() {
        RoundManager rounds = new RoundManager(app, new File(dir, "desc"));
        rounds.loadRounds();
        return rounds.getRounds().get(0);
    }

    /**
     * Opens a screen as its caller would, failing the test if the screen finishes itself during
     * setup.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent crosses to the screen as a parcel, as on a device.
        Parcel parcel = Parcel.obtain();
        // Writing the intent and rebuilding it from the parcel makes any extra that does not
        // survive parcelling fail here, as it would on a device.
        intent.writeToParcel(parcel, 0);
        // The read must start at the beginning of what was just written.
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, a Round extra could not be rebuilt from the parcel when
        // the screen reads it.
        intent.setExtrasClassLoader(Round.class.getClassLoader());
        // setup() takes the activity through creation up to resumed and visible.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // AsyncTasks run inline, but their results are posted to the main looper; idling delivers
        // them before the assertions.
        ShadowLooper.idleMainLooper();
        // The message names the screen, so a failing run shows which screen closed itself.
        assertFalse(screen.getSimpleName(), activity.isFinishing());
        return activity;
    }

    /**
     * Takes the next intent the given screen started, so repeated calls walk through its launches
     * in order; if nothing was started, the null intent makes the test fail.
     */
    private Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads the text of the TextView with that id on the given screen.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginShowsTheStoredLoginAndHabilitation() {
        // With every permission the login screen might ask for already granted, the null check at
        // the end shows it requests none.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Saved credentials make the login field start filled with the stored login.
        new CredentialStore(app).saveCredentials("carrier1", "round2025");
        HabilitationPrefs.setHabilitation(app, "PORTEUR");
        // PORTEUR is expected to show as the string resource habilitation_porteur.
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        assertEquals("carrier1", text(login, R.id.login_edit));
        assertEquals(login.getString(R.string.habilitation_porteur), text(login, R.id.habilitation_indicator));
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
        assertNull(shadowOf(login).getLastRequestedPermission());
    }

    @Test
    public void mainMenuOpensTheVersionAndTheSelectorsWhoseRoundsOpenTheirScreens() {
        // Both the visible settings item and the three enabled buttons are checked under this
        // habilitation.
        HabilitationPrefs.setHabilitation(app, "DEPOSITAIRE");
        MainMenuActivity menu = open(MainMenuActivity.class, new Intent(app, MainMenuActivity.class));
        // The menu is filled by calling the activity's own onCreateOptionsMenu on a RoboMenu.
        RoboMenu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        assertTrue(options.findItem(R.id.menu_settings).isVisible());
        // Choosing the version item starts NewVersionInstalledActivity, which is then opened and
        // read.
        menu.onOptionsItemSelected(options.findItem(R.id.menu_version));
        assertEquals("Version 1.0", text(open(NewVersionInstalledActivity.class, next(menu, NewVersionInstalledActivity.class)),
                R.id.new_version_tile));

        // The two arrays pair by index: mode 0 records through RoundActivity, 1 plays through
        // PlaySummaryActivity and 2 edits through EditorActivity; each button opens the same
        // RoundSelectorActivity, which forwards the chosen round to that mode's screen.
        int[] buttons = {R.id.record_round_button, R.id.play_round_button, R.id.editor_button};
        Class<?>[] screens = {RoundActivity.class, PlaySummaryActivity.class, EditorActivity.class};
        for (int mode = 0; mode < 3; mode++) {
            assertTrue(menu.findViewById(buttons[mode]).isEnabled());
            menu.findViewById(buttons[mode]).performClick();
            RoundSelectorActivity selector = open(RoundSelectorActivity.class, next(menu, RoundSelectorActivity.class));
            ExpandableListView list = selector.getExpandableListView();
            // One group per installed round, so 2.
            assertEquals(2, list.getCount());
            assertEquals("Tournée Nord", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText());
            // Clicking the first group chooses round 101, as the next check shows.
            list.performItemClick(list.getChildAt(0), 0, 0);
            Intent chosen = next(selector, screens[mode]);
            // The chosen round travels under ROUND_KEY, which every screen reads.
            assertEquals(101, ((Round) chosen.getParcelableExtra("ROUND_KEY")).getId());
            Activity screen = open(screens[mode].asSubclass(Activity.class), chosen);
            // For mode 1 the play summary shows 6 clients to serve; for mode 2 the editor's list
            // holds 4 rows.
            if (mode == 1) {
                assertEquals("6", text(screen, R.id.stats_clients_to_serve_count));
            } else if (mode == 2) {
                // the first route's tab: its header and its three clients
                assertEquals(4, ((ListView) screen.findViewById(android.R.id.list)).getCount());
            }
        }
    }

    @Test
    public void uploaderListsTheRoundWithAReport() {
        // Writes the record report of the first route of the first round under "<route id>.cre".
        Route route = round().getRoutes().get(0);
        new RecordReportManager(app, route.getId() + ".cre").writeReport(route);
        UploaderActivity uploader = open(UploaderActivity.class, new Intent(app, UploaderActivity.class));
        ExpandableListView list = uploader.getExpandableListView();
        // Only a round with a report is listed, so 1 of the 2 installed rounds.
        assertEquals(1, list.getCount());
        assertEquals("Tournée Centre", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText());
    }

    @Test
    public void installedMapIsListedInTheMapSelector() throws Exception {
        // The map archive is put in Download under the app's external files dir, whose path the
        // installer receives in MAP_PATH_KEY.
        File zip = new File(app.getExternalFilesDir(null), "Download/saint-exemple.zip");
        zip.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/data/maps/saint-exemple.zip"), zip.toPath());
        // Built directly rather than through open, since the installer is expected to finish
        // itself once the map is in place and open would fail on that.
        Activity installer = Robolectric.buildActivity(MapInstallerActivity.class,
                new Intent(app, MapInstallerActivity.class).putExtra("MAP_PATH_KEY", zip.getPath())).setup().get();
        // The install result is delivered when the main looper idles, after which the installer
        // has finished.
        ShadowLooper.idleMainLooper();
        assertTrue(installer.isFinishing());
        MapSelectorActivity maps = open(MapSelectorActivity.class, new Intent(app, MapSelectorActivity.class));
        // The installed map is listed once, under the archive's name without ".zip".
        assertEquals(1, maps.getListView().getCount());
        assertEquals("saint-exemple", ((TextView) maps.getListView().getChildAt(0).findViewById(R.id.text)).getText());
    }

    @Test
    public void preferencesShowTheStoredMailboxSide() {
        // commit writes at once, so the value is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_default_bal_position_key), "left_bal").commit();
        RnPreferencesActivity prefs = open(RnPreferencesActivity.class, new Intent(app, RnPreferencesActivity.class));
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        // The stored value "left_bal" is expected to show as the summary "Left".
        assertEquals("Left", fragment.findPreference(app.getString(R.string.pref_default_bal_position_key)).getSummary());
    }

    @Test
    public void remainingScreensOpenWithTheirCallersExtras() {
        // These three open from a bare intent and run their tasks inline.
        for (Class<? extends Activity> screen : List.of(DeviceInfoActivity.class, IlotAssignmentActivity.class,
                RequestLicenseActivity.class)) {
            open(screen, new Intent(app, screen));
        }
        // Their first server task needs the hidden ApiKeys: it is held here.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        open(ConnectionActivity.class, new Intent(app, ConnectionActivity.class));
        open(LicenseInfoActivity.class, new Intent(app, LicenseInfoActivity.class));
        // Tasks run inline again, as the rest of the test expects.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Route 1011 with a recorded track: one delivery point per client.
        Round round = round();
        // The first route of the first round, whose files are written next.
        Route route = round.getRoutes().get(0);
        // Writes the route's file into the files dir, so the editor can load it.
        new BlockFileWriter(app).writeRoute(dir, route);
        List<Track> tracks = new ArrayList<>();
        for (Client client : route.getClients()) {
            List<Location> path = new ArrayList<>();
            // Three fixes per client; the latitude moves 0.0004 degrees per track already built
            // and 0.0001 per fix, so the second client's path starts at 47.6624 and each path lies
            // north of the one before.
            for (int i = 0; i < 3; i++) {
                Location location = new Location("gps");
                location.setLatitude(47.662 + tracks.size() * 0.0004 + i * 0.0001);
                location.setLongitude(-2.751);
                path.add(location);
            }
            // Each track groups one client and ends at a delivery point.
            Track track = new Track(new ClientGroup(new ArrayList<>(Collections.singletonList(client)), ""), path);
            track.setDeliveryPoint(true);
            tracks.add(track);
        }
        // The tracks are saved as "<route id>.rnt" in the files dir.
        new TrackSaver(app).saveTrack(dir, route.getId() + ".rnt", tracks);
        // Reloading the routes makes the round carry the files just written before it is passed to
        // the editor.
        round.loadRoutes(app);

        EditorActivity editor = open(EditorActivity.class, new Intent(app, EditorActivity.class).putExtra("ROUND_KEY", round));
        // The editor's menu from setup holds edit_track, whose selection starts
        // TrackEditorActivity.
        editor.onOptionsItemSelected(shadowOf(editor).getOptionsMenu().findItem(R.id.edit_track));
        open(TrackEditorActivity.class, next(editor, TrackEditorActivity.class));
        ((TabHost) editor.findViewById(android.R.id.tabhost)).setCurrentTabByTag("0");
        // With tab "0" selected, moving a delivery point starts DeliveryPointMovingActivity.
        editor.onOptionsItemSelected(shadowOf(editor).getOptionsMenu().findItem(R.id.move_delivery_point));
        DeliveryPointMovingActivity mover = open(DeliveryPointMovingActivity.class, next(editor, DeliveryPointMovingActivity.class));
        // Three rows, one for each delivery point written above.
        assertEquals(3, mover.getListView().getCount());
    }
}
