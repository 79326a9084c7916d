/*
 * Tests the round download flow of RoundSelectorActivity against the server folder that
 * StandInServer.start() returns. Each test stores a login in CredentialStore, opens the selector
 * from the main menu's play button and fires the download item; the picker's first row is then
 * ticked and confirmed. The tests check which files reach the app's files folder, what the list
 * shows and which dialog reports a damaged zip, a repeated client id or a refused password.
 * addLogin adds accounts to that folder that offer carrier1's rounds but serve a chosen 101.zip.
 * The last test seeds local files to exercise the per-round update button and the update-all menu
 * item.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sollafen.roundnavigation.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.CredentialStore;
import testsupport.Background;
import testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RoundDownloadTest {

    /**
     * Server folder returned by StandInServer.start(); setUp reassigns it before every test, and
     * addLogin writes new accounts into it.
     */
    private File server;
    /**
     * The application's private files folder, where downloaded route files (*.cli) must appear or
     * must be absent.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    /** The play selector, opened from the main menu, after a login as LoginActivity saves it. */
    private RoundSelectorActivity openSelector(String login, String password) {
        // The credentials are saved before the main menu is built, so the download started later
        // from the selector runs with this login and password; wrongPasswordShowsTheServersRefusal
        // relies on this to get a 401.
        new CredentialStore(RuntimeEnvironment.getApplication()).saveCredentials(login, password);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The selector is built from the intent the play button started, so it receives the same
        // extras the main menu gives it in normal use.
        menu.findViewById(R.id.play_round_button).performClick();
        return Robolectric.buildActivity(RoundSelectorActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Downloads the first round the server lists ("Tournée Centre", 101). */
    private RoundSelectorActivity downloadFirstRound(String login, String password) throws Exception {
        RoundSelectorActivity activity = openSelector(login, password);
        // The menu item goes straight to onOptionsItemSelected as a RoboMenuItem, without any menu
        // inflation.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_data));
        AlertDialog picker = Background.awaitDialog();
        // The count of 2 is the number of rounds in carrier1's tournees.xml, which addLogin also
        // copies to every extra login.
        assertEquals("Rounds available (2)", shadowOf(picker).getTitle());
        ListView list = (ListView) shadowOf(picker).getView();
        // Builds row 0's view from the adapter and clicks its round_sel view to pick the first
        // round; the positive button then starts the download of that one round.
        list.getAdapter().getView(0, null, list).findViewById(R.id.round_sel).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /** A login of its own on the server, whose round 101 zip is the given bytes. */
    private void addLogin(String login, byte[] zip101) throws Exception {
        // Each login gets its own folder with an envoi subfolder that holds the round archives.
        File envoi = new File(server, login + "/envoi");
        envoi.mkdirs();
        // Copying carrier1's round list keeps the picker identical for every login, so only the
        // bytes of 101.zip differ between tests.
        Files.copy(new File(server, "carrier1/tournees.xml").toPath(), new File(server, login + "/tournees.xml").toPath());
        Files.write(new File(envoi, "101.zip").toPath(), zip101);
        // The leading newline keeps the appended login=pw entry on its own line even if the
        // properties file does not end with one.
        Files.write(new File(server, "logins.properties").toPath(), ("\n" + login + "=pw\n").getBytes(),
                StandardOpenOption.APPEND);
    }

    @Test
    public void chosenRoundIsDownloadedAndListed() throws Exception {
        RoundSelectorActivity activity = downloadFirstRound("carrier1", "round2025");
        // The download runs off the main thread, so the list is polled until the single downloaded
        // round shows as one group.
        Background.waitFor(() -> activity.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Tournée Centre", ((model.Round) activity.getExpandableListAdapter().getGroup(0)).getName());
        // Route files 1011 and 1012 of round 101 are extracted from the archive into the files
        // folder.
        assertTrue(new File(files, "1011.cli").exists() && new File(files, "1012.cli").exists());
        // After a successful download, nothing named "download" is left in the files folder.
        assertFalse(new File(files, "download").exists());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Checks that a refused download leaves no partial state: the list stays empty, route 1011 is
     * not written and no "download" entry remains.
     */
    private void assertNothingInstalled(RoundSelectorActivity activity) {
        assertEquals(0, activity.getExpandableListAdapter().getGroupCount());
        assertFalse(new File(files, "1011.cli").exists() || new File(files, "download").exists());
    }

    @Test
    public void damagedRoundZipIsRefused() throws Exception {
        // The nine ASCII bytes served as 101.zip are not a valid zip archive.
        addLogin("damaged", "not a zip".getBytes());
        RoundSelectorActivity activity = downloadFirstRound("damaged", "pw");
        assertEquals("Damaged download", shadowOf(Background.awaitDialog()).getTitle());
        assertNothingInstalled(activity);
    }

    @Test
    public void clientFileWithDuplicateClientIsRefused() throws Exception {
        // The same client element with id C1 appears twice inside one cli root. That is enough to
        // trigger the duplicate check shown in the expected message.
        String client = "<client id=\"C1\"><adresse_id>7</adresse_id></client>";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream, which writes the central directory before
        // toByteArray reads the buffer.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("1011.cli"));
            out.write(("<cli>" + client + client + "</cli>").getBytes(StandardCharsets.UTF_8));
        }
        addLogin("twice", zip.toByteArray());
        RoundSelectorActivity activity = downloadFirstRound("twice", "pw");
        AlertDialog error = Background.awaitDialog();
        assertEquals("Client file error", shadowOf(error).getTitle());
        assertEquals("The client file 1011.cli is invalid.\nDuplicate client id: C1", shadowOf(error).getMessage());
        assertNothingInstalled(activity);
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        // carrier1's password is round2025 in the other tests, so "wrong" makes the server answer
        // 401.
        RoundSelectorActivity activity = openSelector("carrier1", "wrong");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_data));
        assertEquals("The server answered with error 401.", shadowOf(Background.awaitDialog()).getMessage());
        assertNothingInstalled(activity);
    }

    /**
     * Reads a file from the files folder as a UTF-8 string.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void rowAndMenuUpdatesDownloadTheListedRoundsAgain() throws Exception {
        // The server's round list is copied in as the local "desc", so the selector already lists
        // both rounds as installed.
        Files.copy(new File(server, "carrier1/tournees.xml").toPath(), new File(files, "desc").toPath());
        // Each route gets the placeholder "<cli/>", so a route that has been downloaded again is
        // recognisable by its replaced content.
        for (String route : new String[] {"1011", "1012", "1021", "1022"}) {
            Files.write(new File(files, route + ".cli").toPath(), "<cli/>".getBytes());
        }
        RoundSelectorActivity activity = openSelector("carrier1", "round2025");
        ExpandableListView list = activity.getExpandableListView();
        // Group 1 is the second round, whose routes are 1021 and 1022; its row shows an update
        // button.
        View nord = list.getExpandableListAdapter().getGroupView(1, false, null, list);
        assertEquals(View.VISIBLE, nord.findViewById(R.id.updateRoundBtn).getVisibility());

        // The row button updates only its own round: 1021 and 1022 receive real clients, while
        // 1011 keeps its placeholder.
        nord.findViewById(R.id.updateRoundBtn).performClick();
        Background.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(read("1021.cli").contains("C10211") && read("1022.cli").contains("<client"));
        assertEquals("<cli/>", read("1011.cli"));

        // The menu item downloads every listed round again; the list still shows 2 rounds
        // afterwards.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update_data));
        Background.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(read("1011.cli").contains("C10111") && read("1012.cli").contains("<client"));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }
}
