package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.core.HabilitationPrefs;

/** The licence requests authenticate with ApiKeys, whose values stay hidden: the tasks are held and their results handed in. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivitiesTest {

    private final List<Runnable> held = new ArrayList<>();

    @Before
    public void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    @Test
    public void requestIsSentOnlyWithNameEmailAndRole() {
        RequestLicenseActivity activity = Robolectric.setupActivity(RequestLicenseActivity.class);
        ShadowLooper.idleMainLooper();
        MenuItem send = ReflectionHelpers.getField(activity, "sendMenuItem");
        EditText email = activity.findViewById(R.id.user_email);
        ((EditText) activity.findViewById(R.id.deviceName)).setText("Van 3");
        email.setText("carrier@example.org");
        assertFalse(send.isEnabled()); // no role yet
        ((RadioButton) activity.findViewById(R.id.habilitation_porteur)).setChecked(true);
        assertTrue(send.isEnabled());
        assertNull(email.getError());
        email.setText("carrier one@example.org");
        assertFalse(send.isEnabled());
        assertNotNull(email.getError());
        email.setText("carrier@example.org");

        activity.onOptionsItemSelected(send);
        assertEquals(1, held.size());
        activity.onResult(true, 200);
        assertEquals(activity.getString(R.string.request_license_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("PORTEUR", HabilitationPrefs.getHabilitation(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceInfoShowsTheAnswerOrClosesOnAnError() {
        LicenseInfoActivity activity = Robolectric.setupActivity(LicenseInfoActivity.class);
        assertEquals(1, held.size());
        activity.onResult(200, "carrier@example.org", "Van 3", "Sample");
        assertEquals("carrier@example.org", ((EditText) activity.findViewById(R.id.user_email)).getText().toString());
        assertEquals("Van 3", ((EditText) activity.findViewById(R.id.device_name)).getText().toString());

        activity.onResult(503, null, null, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
