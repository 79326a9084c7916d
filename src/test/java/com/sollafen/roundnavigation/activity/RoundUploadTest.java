/*
 * Tests UploaderActivity sending round 101 to the folder that StandInServer.start() returns. setUp
 * copies the server's round list as the local "desc" and writes four round files whose content is
 * their own name. upload saves credentials, opens the uploader from the main menu, taps its only
 * group and polls until no progress dialog is showing. On success, one zip named after the round
 * label lands in carrier1/reception with four entries in a fixed order; the three SENT files are
 * deleted, and the track stays. A 401 keeps every file, and pausing the screen closes the progress
 * dialog of a running upload.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.core.CredentialStore;
import testsupport.Background;
import testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RoundUploadTest {

    /**
     * Files that a successful upload must delete and a failed one must keep; 1011.rnt goes into
     * the zip but stays on the device, so it is not in this list.
     */
    private static final String[] SENT = {"1011.cre", "1011.crar", "101_1.crl"};
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * Folder in which the server keeps the zips it receives for carrier1.
     */
    private File reception;

    /** Round 101 played: reports for route 1011, a delivery list and a track. */
    @Before
    public void setUp() throws Exception {
        File server = StandInServer.start();
        reception = new File(server, "carrier1/reception");
        Files.copy(new File(server, "carrier1/tournees.xml").toPath(), new File(files, "desc").toPath());
        for (String name : new String[] {"1011.cre", "1011.crar", "101_1.crl", "1011.rnt"}) {
            // Each file's content is its own name, so every file has distinct, non-empty bytes.
            Files.write(new File(files, name).toPath(), name.getBytes());
        }
    }

    /** Opens the uploader from the main menu, after a login as LoginActivity saves it, and taps round 101. */
    private UploaderActivity upload(String password) throws Exception {
        new CredentialStore(RuntimeEnvironment.getApplication()).saveCredentials("carrier1", password);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.upload_button).performClick();
        UploaderActivity activity = Robolectric.buildActivity(UploaderActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // Only round 101 has files to send, so the list shows exactly one group.
        assertEquals(1, activity.getExpandableListAdapter().getGroupCount());
        activity.getExpandableListView().performItemClick(null, 0, 0);
        // The wait ends once the latest dialog is not a progress dialog (a result or an error) or
        // once the progress dialog has closed.
        Background.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return activity;
    }

    @Test
    public void roundFilesAreZippedSentAndRemoved() throws Exception {
        UploaderActivity activity = upload("round2025");
        assertEquals(0, activity.getExpandableListAdapter().getGroupCount());
        // The zip name starts with the round label "Tournée Centre" and an underscore.
        File[] zips = reception.listFiles((dir, name) -> name.startsWith("Tournée Centre_") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // The entries must appear in exactly this order, with the track third.
        assertEquals(List.of("1011.cre", "1011.crar", "1011.rnt", "101_1.crl"), entries);
        for (String name : SENT) {
            assertFalse(name, new File(files, name).exists());
        }
        assertTrue(new File(files, "1011.rnt").exists());
        // No zip is left in the files folder after sending.
        assertEquals(0, files.list((dir, name) -> name.endsWith(".zip")).length);
    }

    @Test
    public void leavingTheUploaderClosesTheProgressOfTheCancelledUpload() {
        ShadowPausedAsyncTask.overrideExecutor(work -> { }); // the upload stays running
        new CredentialStore(RuntimeEnvironment.getApplication()).saveCredentials("carrier1", "round2025");
        // Built without the main menu's intent; the upload relies only on the credentials saved
        // just before.
        ActivityController<UploaderActivity> screen = Robolectric.buildActivity(UploaderActivity.class).setup();
        screen.get().getExpandableListView().performItemClick(null, 0, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        screen.pause();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheFiles() throws Exception {
        UploaderActivity activity = upload("wrong");
        // The refusal is shown as the latest dialog's message, and round 101 stays listed with all
        // its files.
        assertEquals("The server answered with error 401.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, activity.getExpandableListAdapter().getGroupCount());
        for (String name : SENT) {
            assertTrue(name, new File(files, name).exists());
        }
    }
}
