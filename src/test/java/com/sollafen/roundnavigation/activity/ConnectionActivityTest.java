/*
 * Drives ConnectionActivity's startup chain and the licence request and licence info screens with
 * no network. Every AsyncTask is captured into the held list instead of run. Each test therefore
 * checks which tasks were started, then calls the activity's result callbacks directly with the
 * status it wants. The chain starts with authTask, or with registerTask when a recent version
 * check is stored. Depending on the answers, it ends by starting MainMenuActivity or
 * RequestLicenseActivity, or by closing after an error dialog.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.sollafen.roundnavigation.R;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.core.HabilitationPrefs;
import app.sync.LicenseTask;
import app.sync.VersionTask;
import app.util.CrashLog;
import testsupport.Screen;

/**
 * ConnectionActivity's chain and the licence screens. Their requests (version, crash report,
 * licence) authenticate with the hidden ApiKeys: the tasks are held, and results handed in as the
 * tasks would hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

    /**
     * Preferences and files written through this application context are the ones the activities
     * read.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The runnable of every AsyncTask submitted during a test is kept here and never run, so the
     * list size counts the tasks started.
     */
    private final List<Runnable> held = new ArrayList<>();

    @Before
    public void setUp() {
        // With the executor replaced, onPostExecute never fires on its own, so results must be
        // handed in by hand.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Gives the device a fixed ANDROID_ID for the activities under test to read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1ce");
    }

    private static String next(Activity activity) {
        // Takes the next intent the activity started and returns its target class name. If nothing
        // was started, the chained call fails with a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void crashIsLoggedThenSentAfterTheVersionCheck() throws Exception {
        // Calling the default uncaught handler directly simulates a crash without ending the test
        // thread. That handler is expected to write the crash log read on the next line.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String log = Files.readString(CrashLog.getCrashLogFile(app).toPath());
        // The log must hold the version line and the exception's class and message; the log text
        // itself serves as the failure message.
        assertTrue(log, log.contains("Version 1.0") && log.contains("IllegalStateException: boom"));

        ConnectionActivity activity = Robolectric.setupActivity(ConnectionActivity.class);
        // Cancel is disabled because no licence id is stored; the cancel test below stores one.
        assertFalse(((Button) activity.findViewById(R.id.cancel_btn)).isEnabled());
        // With no version check time stored, the chain starts with authTask.
        assertNotNull(ReflectionHelpers.getField(activity, "authTask"));
        // VersionResult is an inner class, so it is built through a VersionTask instance.
        VersionTask.VersionResult version = new VersionTask(activity).new VersionResult();
        version.setStatusCode(200);
        // A 200 version answer moves the chain on to cacheTask.
        activity.onVersionResult(version);
        assertNotNull(ReflectionHelpers.getField(activity, "cacheTask"));
        // The exact count pins how many tasks the chain started so far, so any extra request would
        // fail this test.
        assertEquals(2, held.size());
        // A 200 from the last step opens the main menu and finishes this screen.
        activity.onResult(200);
        assertEquals(MainMenuActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLicenceLeadsToTheRequestScreen() {
        // Storing the current time as the last version check makes the activity skip authTask and
        // start registerTask.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_version_check_time", System.currentTimeMillis()).commit();
        ConnectionActivity activity = Robolectric.setupActivity(ConnectionActivity.class);
        assertNull(ReflectionHelpers.getField(activity, "authTask"));
        assertNotNull(ReflectionHelpers.getField(activity, "registerTask"));
        // LicenseResult is inner to LicenseTask, so it is built through an instance.
        LicenseTask.LicenseResult licence = new LicenseTask(activity, activity).new LicenseResult();
        licence.setStatusCode(200); // the stand-in's REQUEST_LICENSE
        activity.onLicenseResult(licence);
        assertEquals(RequestLicenseActivity.class.getName(), next(activity));

        // A fresh activity is needed because the first one has already moved on.
        activity = Robolectric.setupActivity(ConnectionActivity.class);
        // Status 0 takes the error path: a dialog whose positive button closes the screen without
        // starting another one.
        licence.setStatusCode(0);
        activity.onLicenseResult(licence);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelOpensTheMenuWhenALicenceIdIsStored() {
        // Any stored licence id enables cancel, which then goes straight to the main menu.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_license_id_key), "00").commit();
        ConnectionActivity activity = Robolectric.setupActivity(ConnectionActivity.class);
        Button cancel = activity.findViewById(R.id.cancel_btn);
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        assertEquals(MainMenuActivity.class.getName(), next(activity));
    }

    @Test
    public void licenceRequestIsSentOnlyWithNameEmailAndRole() {
        RequestLicenseActivity activity = Robolectric.setupActivity(RequestLicenseActivity.class);
        // Idling lets the action bar build its menu, so sendMenuItem is set before it is read.
        ShadowLooper.idleMainLooper(); // the action bar's menu
        MenuItem send = ReflectionHelpers.getField(activity, "sendMenuItem");
        EditText email = activity.findViewById(R.id.user_email);
        ((EditText) activity.findViewById(R.id.deviceName)).setText("Van 3");
        // A device name and a valid email are in place, but send stays off until a role is chosen.
        email.setText("carrier@example.org");
        assertFalse(send.isEnabled()); // no role yet
        ((RadioButton) activity.findViewById(R.id.habilitation_porteur)).setChecked(true);
        // Send turns on once name, email and role are all present.
        assertTrue(send.isEnabled());
        // An email with a space is refused: send turns off and the field shows an error.
        email.setText("carrier one@example.org");
        assertFalse(send.isEnabled());
        assertNotNull(email.getError());
        email.setText("carrier@example.org");

        // Choosing send queues one request task.
        activity.onOptionsItemSelected(send);
        assertEquals(1, held.size());
        // A successful answer shows a toast, stores the chosen role and closes the screen.
        activity.onResult(true, 200);
        assertEquals(activity.getString(R.string.request_license_sent), ShadowToast.getTextOfLatestToast());
        // The checked radio button is stored as the role name PORTEUR.
        assertEquals("PORTEUR", HabilitationPrefs.getHabilitation(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceInfoShowsTheAnswerOrClosesOnAnError() {
        LicenseInfoActivity activity = Robolectric.setupActivity(LicenseInfoActivity.class);
        // Opening the screen queues one task for the licence info.
        assertEquals(1, held.size());
        // A 200 answer fills the email and device name fields.
        activity.onResult(200, "carrier@example.org", "Van 3", "Sample");
        assertEquals("carrier@example.org", ((EditText) activity.findViewById(R.id.user_email)).getText().toString());
        assertEquals("Van 3", ((EditText) activity.findViewById(R.id.device_name)).getText().toString());
        // An error status shows a dialog, and accepting it finishes the activity.
        activity.onResult(503, null, null, null);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
