package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.sollafen.roundnavigation.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.core.CredentialStore;
import testsupport.Background;
import testsupport.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IlotAssignmentActivityTest {

    @Test
    public void movedRouteIsSavedAndTheRoundsAreUploaded() throws Exception {
        File data = StandInServer.start();
        File received = new File(data, "carrier1/reception/tournees.xml");
        received.delete();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File desc = new File(files, "desc");
        Files.writeString(desc.toPath(), "<tournees>"
                + "<tournee id=\"101\" label=\"A\" statut=\"0\"><ilot id=\"1011\" label=\"A1\"/><ilot id=\"1012\" label=\"A2\"/></tournee>"
                + "<tournee id=\"102\" label=\"B\" statut=\"0\"><ilot id=\"1021\" label=\"B1\"/></tournee></tournees>");
        new CredentialStore(RuntimeEnvironment.getApplication()).saveCredentials("carrier1", "round2025");
        IlotAssignmentActivity activity = Robolectric.setupActivity(IlotAssignmentActivity.class);
        ShadowLooper.idleMainLooper();
        View save = ReflectionHelpers.getField(activity, "saveButton");
        View upload = ReflectionHelpers.getField(activity, "uploadButton");
        assertFalse(save.isEnabled());

        // rows: A, A1, A2, B, B1; A2 goes under B
        DragSortListView.DropListener drop = ReflectionHelpers.getField(activity, "dropListener");
        drop.drop(2, 4);
        assertTrue(save.isEnabled());
        save.performClick();
        String saved = Files.readString(desc.toPath());
        assertTrue(saved, saved.matches("(?s).*\"B\".*1012.*"));
        assertTrue(saved.matches("(?s).*\"A\".*1011.*\"B\".*"));

        upload.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Background.until(() -> received.exists() && activity.getString(R.string.upload_ilot_res_msg).equals(message()));
        assertEquals(Files.readString(received.toPath()), saved);
        assertEquals(activity.getString(R.string.upload_ilot_res_msg), message());
    }

    private static String message() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
