/*
 * Tests three smaller screens. The first checks that the main menu's settings item depends on the
 * stored habilitation, then opens RnPreferencesActivity from it, checks which preferences are
 * shown, that changing the box position updates both summary and shared preferences, and that the
 * last preference opens the licence screen. The second drives NewVersionInstalledActivity's user
 * guide by calling onFileDownloaded directly with a failure and then a success; the third checks
 * that DeviceInfoActivity shows the build fields.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.core.HabilitationPrefs;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void preferencesAreOfferedToDepositairesAndLeadToTheLicence() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HabilitationPrefs.setHabilitation(RuntimeEnvironment.getApplication(), "PORTEUR");
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        Robolectric.setupActivity(MainMenuActivity.class).onCreateOptionsMenu(menu);
        // For PORTEUR the settings item is left out of the menu.
        assertNull(menu.findItem(R.id.menu_settings));

        HabilitationPrefs.setHabilitation(RuntimeEnvironment.getApplication(), "DEPOSITAIRE");
        // A new activity is set up after the habilitation changes, so its menu reflects
        // DEPOSITAIRE.
        MainMenuActivity main = Robolectric.setupActivity(MainMenuActivity.class);
        menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // This first started intent must be taken off the queue; otherwise the settings intent
        // read next would not be the next one.
        shadowOf(main).getNextStartedActivity(); // the map selector, as no map is installed
        main.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        Intent next = shadowOf(main).getNextStartedActivity();
        RnPreferencesActivity activity = Robolectric.buildActivity(RnPreferencesActivity.class, next).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // With DEPOSITAIRE the custom editor preference is absent while the login and download
        // switches are present.
        assertNull(fragment.findPreference(activity.getString(R.string.pref_custom_editeur_key)));
        assertNotNull(fragment.findPreference(activity.getString(R.string.pref_key_enable_login)));
        assertNotNull(fragment.findPreference(activity.getString(R.string.pref_key_enable_download)));
        ListPreference bal = (ListPreference) fragment.findPreference(activity.getString(R.string.pref_default_bal_position_key));
        // The change listener is called directly with the new value, so this checks both that the
        // summary shows the matching label and that the value is written to the default shared
        // preferences.
        bal.getOnPreferenceChangeListener().onPreferenceChange(bal, "left_bal");
        assertEquals(activity.getString(R.string.bal_left), bal.getSummary());
        assertEquals("left_bal", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_default_bal_position_key), null));

        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The licence entry is found as the last preference of the screen, so adding one after it
        // would break this lookup.
        screen.getPreference(screen.getPreferenceCount() - 1).performClick(screen);
        assertEquals(LicenseInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionScreenOpensTheUserGuideOnceDownloaded() {
        // FileProvider keeps its roots in a static cache, which outlives a test's files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        List<Runnable> held = new ArrayList<>(); // the guide's download authenticates with the hidden ApiKeys
        // Queued tasks go into held and are never run, so the test only checks that one was queued
        // and then plays its outcome through onFileDownloaded.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        NewVersionInstalledActivity activity = Robolectric.setupActivity(NewVersionInstalledActivity.class);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.new_version_tile)).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_guide));
        assertEquals(1, held.size());
        // A failed download (status 404) shows an error dialog and opens nothing.
        activity.onFileDownloaded(false, 404, "user_guide.pdf");
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        new File(activity.getExternalFilesDir(null), "Download/").mkdirs();
        // The Download folder is created before the success call, which then builds a content URI
        // for the guide under the provider's download root.
        activity.onFileDownloaded(true, 200, "user_guide.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI built from the provider authority and the download root
        // name, not a file path.
        assertEquals("content://com.sollafen.roundnavigation.provider/download/user_guide.pdf", view.getData().toString());
    }

    @Test
    public void deviceInfoShowsTheBuild() {
        DeviceInfoActivity activity = Robolectric.setupActivity(DeviceInfoActivity.class);
        // Each field must show the matching Build value as Robolectric reports it.
        assertEquals(Build.BRAND, ((EditText) activity.findViewById(R.id.device_brand)).getText().toString());
        assertEquals(Build.MODEL, ((EditText) activity.findViewById(R.id.device_model)).getText().toString());
        assertEquals(Build.VERSION.RELEASE, ((EditText) activity.findViewById(R.id.android_version)).getText().toString());
    }
}
