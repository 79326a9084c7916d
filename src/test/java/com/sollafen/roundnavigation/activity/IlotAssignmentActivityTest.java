/*
 * Drives the ilot assignment screen end to end under Robolectric: it writes a two-round
 * description file with one .cli file per route, saves credentials, moves a route between rounds
 * through the screen's drop listener, saves, then uploads. The saved description must equal what
 * arrives in the server folder returned by StandInServer.start. The last part swaps the AsyncTask
 * executor for one that never runs work, so the second upload stays pending while the screen is
 * paused, and its progress dialog must close.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;
import com.sollafen.roundnavigation.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.core.CredentialStore;
import testsupport.Background;
import testsupport.Screen;
import testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IlotAssignmentActivityTest {

    @Test
    public void movedRouteIsSavedAndTheRoundsAreUploaded() throws Exception {
        File received = new File(StandInServer.start(), "carrier1/reception/tournees.xml");
        // Deleting any earlier upload means the final comparison can only pass on a file written
        // by this test's upload.
        received.delete();
        File desc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "desc");
        Files.writeString(desc.toPath(), "<tournees>"
                + "<tournee id=\"101\" label=\"A\" statut=\"1\"><ilot id=\"1011\" label=\"A1\"/><ilot id=\"1012\" label=\"A2\"/></tournee>"
                + "<tournee id=\"102\" label=\"B\" statut=\"1\"><ilot id=\"1021\" label=\"B1\"/></tournee></tournees>");
        for (String route : new String[] {"1011", "1012", "1021"}) { // downloaded rounds only
            new File(desc.getParentFile(), route + ".cli").createNewFile();
        }
        new CredentialStore(RuntimeEnvironment.getApplication()).saveCredentials("carrier1", "round2025");
        ActivityController<IlotAssignmentActivity> screen = Robolectric.buildActivity(IlotAssignmentActivity.class).setup();
        IlotAssignmentActivity activity = screen.get();
        ShadowLooper.idleMainLooper(); // the action bar's menu
        View save = ReflectionHelpers.getField(activity, "saveButton");
        // Nothing has moved yet, so there is nothing to save.
        assertFalse(save.isEnabled());

        // rows: A, A1, A2, B, B1; header A stays on top, A2 goes under B
        ReflectionHelpers.<DragSortListView.DropListener>getField(activity, "dropListener").drop(0, 2);
        // The first drop leaves the order as it was, so saving stays disabled; only the second,
        // which puts A2 (row 2) after B1 (row 4), changes a round.
        assertFalse(save.isEnabled());
        ReflectionHelpers.<DragSortListView.DropListener>getField(activity, "dropListener").drop(2, 4);
        assertTrue(save.isEnabled());
        save.performClick();
        String saved = Files.readString(desc.toPath());
        // The (?s) flag lets .* cross line breaks, so the pattern only fixes the order: route 1011
        // under A, then 1021 and the moved 1012 under B.
        assertTrue(saved, saved.matches("(?s).*\"A\".*1011.*\"B\".*1021.*1012.*"));

        ReflectionHelpers.<View>getField(activity, "uploadButton").performClick();
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        String sent = activity.getString(R.string.upload_ilot_res_msg);
        // The upload runs off the main thread, so the test polls until the result dialog shows the
        // success message before comparing the received file.
        Background.waitFor(() -> sent.equals(Screen.dialogMessage()));
        assertEquals(sent, Screen.dialogMessage());
        assertEquals(saved, Files.readString(received.toPath()));

        // An upload cancelled by leaving the screen closes its progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        ReflectionHelpers.<View>getField(activity, "uploadButton").performClick();
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing the screen is what cancels the pending upload; idling the main looper runs
        // whatever the pause queued before the dialog is checked.
        screen.pause();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
