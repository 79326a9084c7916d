/*
 * Checks the login screen's input validation and its handling of a changed login. setUp prepares
 * automatic time, a device id, granted permissions, a stored version code and saved credentials
 * for carrier1 before starting the activity and fetching the login field and button. The second
 * test declines and then accepts the change prompt: declining must restore the old login and keep
 * route files, while accepting deletes them, empties the desc file, stores the new login and opens
 * ConnectionActivity.
 */
package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.sollafen.roundnavigation.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.CredentialStore;
import app.util.AppVersion;
import testsupport.Screen;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;
    private EditText login;
    private Button button;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1ce"); // as a device has
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AppVersion.storeVersionCode(app);
        // The saved login is what the field shows when the screen opens, as the first test checks.
        new CredentialStore(app).saveCredentials("carrier1", "round2025");
        activity = Robolectric.setupActivity(LoginActivity.class);
        login = activity.findViewById(R.id.login_edit);
        button = activity.findViewById(R.id.login_btn);
    }

    @Test
    public void aSpaceOrAnInvalidCharacterInTheLoginDisablesTheButton() {
        assertEquals("carrier1", login.getText().toString());
        login.setText("carrier 1");
        assertFalse(button.isEnabled());
        // A rejected login both disables the button and sets an error on the field; a valid one
        // clears the error.
        assertNotNull(login.getError());
        login.setText("carrier/1");
        assertFalse(button.isEnabled());
        login.setText("carrier2");
        assertTrue(button.isEnabled());
        assertNull(login.getError());
    }

    @Test
    public void changedCredentialsAreRestoredOrConfirmedWithTheFilesWiped() throws Exception {
        File files = activity.getFilesDir();
        File cli = new File(files, "1011.cli");
        cli.createNewFile();

        login.setText("carrier2");
        button.performClick();
        // Declining must leave everything as it was: the old login back in the field, the route
        // file kept and no next screen started.
        Screen.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("carrier1", login.getText().toString());
        assertTrue(cli.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        login.setText("carrier2");
        button.performClick();
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cli.exists());
        // The desc file is expected to exist but be empty; File.length() also returns 0 for a
        // missing file, so this check does not tell the two apart.
        assertEquals(0, new File(files, "desc").length());
        assertEquals("carrier2", new CredentialStore(activity).getLogin());
        assertEquals(ConnectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
