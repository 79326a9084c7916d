package com.sollafen.roundnavigation.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import app.core.CredentialStore;
import app.core.HabilitationPrefs;
import app.core.LicenseChecker;
import app.core.UpgradeManager;
import app.util.AppVersion;
import app.util.DeviceUtils;
import app.util.DialogHelper;
import app.util.CryptoUtils;
import app.util.NetworkUtils;
import app.util.PathUtil;
import app.util.RawKeyStore;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * LoginActivity
 * This {@link Activity} is responsible for the application login screen.
 * 
 * */
public class LoginActivity extends Activity implements TextWatcher {
	/**
	 * Checked on every onCreate. Any permission still missing after the request result disables
	 * the login button.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE
	};

	// UI fields.
	private EditText loginEdit;
	private EditText passwordEdit;
	private Button loginButton;
	
	private List<String> missingPermissions = new ArrayList<>();
	// Set when a license id is stored.
	private boolean hasNetwork;
	
	/**
	 * Appends without clearing, so one call per activity instance keeps each permission listed
	 * once.
	 */
	private void requestMissingPermissions() {
		for (String permission : PERMISSIONS) {
			int grantStatus = ContextCompat.checkSelfPermission(this, permission);
			// Anything but PERMISSION_GRANTED counts as missing.
			if (grantStatus != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}
		
		if (!missingPermissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The runtime request exists only from API 23. Below that, nothing is requested and
			// onRequestPermissionsResult never disables the button. The request code must match
			// the check in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 12345);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (requestCode == 12345) {
			// Granted entries are removed from the missing list. Results for any other request
			// code leave the list untouched, but the check below still runs for them.
			for (int i = grantResults.length - 1; i >= 0; i--) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					missingPermissions.remove(permissions[i]);
			}
		}
		
		if (!missingPermissions.isEmpty()) {
			Toast.makeText(getApplicationContext(), R.string.toast_need_to_grant_permission, Toast.LENGTH_SHORT).show();
			loginButton.setEnabled(false);
		}
	}

	/** 
	 * Deletes the files that are not zip archives from the download folder. 
	 * */
	private void deleteOldDownloads() {
		// Only plain files directly in this folder are removed. Zip archives and subdirectories
		// are kept.
		File dir = new File(getExternalFilesDir(null), "Download/");
		if (dir.exists()) {
			File[] filesFrom = dir.listFiles();
			if (filesFrom != null) {
				for (File f : filesFrom) {
					if (f.isFile() && !f.getName().endsWith(".zip")) {
						f.delete();
					}
				}
			}
		}
	}

	/** 
	 * Deletes all files from the application folder. 
	 * */
	private void resetLocalData() {
		// Delete all the files from the directory.
		File[] existingFiles = getFilesDir().listFiles();
		// listFiles returns null when the folder cannot be read, and then nothing is deleted.
		if (existingFiles != null) {
			for (File file : existingFiles) {
				// Only top-level files are deleted. Subdirectories and their contents remain.
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		// Create an empty round directory file.
		File emptyFile = new File(getFilesDir(), "desc");
		try {
			// The round directory file "desc" was just deleted with the rest, so it is recreated
			// empty. MainMenuActivity loads rounds from it. A failure is only logged and login
			// continues.
			emptyFile.createNewFile();
		} catch (IOException ex) {
			Log.e("LoginActivity", ex.getMessage(), ex);
		}		
	}
	
	/** 
	 * Enable/disable login fields 
	 * */
	private void updateLoginFieldsEnabled(SharedPreferences prefs) {
		// Depending on the "enable_login" preference update the login and password fields.
		boolean enableLogin = prefs.getBoolean(getString(R.string.pref_key_enable_login), true) ||
				HabilitationPrefs.getHabilitation(this).equals("DEPOSITAIRE");
		// The preference defaults to true when unset, and DEPOSITAIRE users can always edit
		// regardless of its value.
		loginEdit.setEnabled(enableLogin);
		passwordEdit.setEnabled(enableLogin);
	}
	
	/** 
	 * Displays an alert dialog asking to set the automatic time. 
	 * */
	private void showAutoTimeDialog() {
		// Build the alert dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Inflate the dialog layout.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.auto_time_dlg, null);
		builder.setView(dialogView);
		// Bind the UI fields.
		final CheckBox removeMsgBox = dialogView.findViewById(R.id.remove_msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Store the preference for not displaying the message next time the activity is started.
				if (removeMsgBox.isChecked()) {
					SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
					// commit writes synchronously, so the choice is stored before the settings
					// screen opens.
					prefs.edit().putBoolean(getString(R.string.pref_remove_autotime_msg_key), true).commit();
				}
				// Start the system settings to let the user change the automatic time settings.
				Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
				startActivity(intent);
			}
		});
		// Cancel only dismisses. Unless the box was ticked and OK pressed, the dialog returns on
		// the next start.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(R.string.auto_time_disabled_dlg_tile);
		// Show the dialog.
		builder.show();
	}

	/** 
	 * Returns a flag indicating if exists data to send to the server. 
	 * */
	private boolean hasPendingData() {
		boolean pendingData = false;
		File[] existingFiles = getFilesDir().listFiles();
		if (existingFiles != null) {
			for (File file : existingFiles) {
				// These suffixes mark local data not yet sent. A single matching file is enough.
				if (file.getName().endsWith(".cre") ||
						file.getName().endsWith(".crl") ||
						file.getName().endsWith(".crar")) {
					pendingData = true;
				}
			}
		}
		return pendingData;
	}

	/** 
	 * Binds the login form UI. This method is triggered by {@link #onCreate(Bundle)}. 
	 * */
	private void bindLoginForm() {
		// Create a model tool for the access to the user credentials.
		final CredentialStore cm = new CredentialStore(this);
		// Bind the login field.
		loginEdit = findViewById(R.id.login_edit);
		loginEdit.setText(cm.getLogin());
		// The listener is added after the prefill and before loginButton is bound below. Attaching
		// it earlier would run afterTextChanged with a null button.
		loginEdit.addTextChangedListener(this);
		// Bind the password.
		passwordEdit = findViewById(R.id.pwd_edit);
		passwordEdit.setText(cm.getPassword());
		// Set a listener to the button.		
		loginButton = findViewById(R.id.login_btn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			// Order: the network check, then a one-time upgrade, then change detection. A change
			// counts only when both stored login and password are non-empty, so a first login
			// never prompts and never resets local data.
			public void onClick(View v) {
				// Without a stored license id, a network connection is needed.
				if (!hasNetwork && 
						!NetworkUtils.isNetworkAvailable(LoginActivity.this, false) &&
						DeviceUtils.isEmulator()) {
					// Show an error message.
					DialogHelper.showMessage(LoginActivity.this, R.string.no_network_title, R.string.network_first_connection_msg);
					// Returning here skips the upgrade and leaves the stored credentials
					// unchanged.
					return;
				}
				// Check if an upgrade is needed.
				if (AppVersion.isVersionChanged(LoginActivity.this)) {
					(new UpgradeManager(LoginActivity.this)).runUpgrade();
					// The version code is stored only after the upgrade runs, so the upgrade
					// happens once per version change. Until then, onCreate keeps clearing the
					// hidden auto-time message flag.
					AppVersion.storeVersionCode(LoginActivity.this);
				}
				// Ask the user to change the credentials if they are different from the currently stored credentials.
				boolean credentialsChanged =
						!loginEdit.getText().toString().equals(cm.getLogin()) || 
						!passwordEdit.getText().toString().equals(cm.getPassword()); 
				// Only ask when the stored credentials are not empty.
				credentialsChanged = credentialsChanged && 
						cm.getLogin().length() > 0 && 
						cm.getPassword().length() > 0;
				// Show the credentials changed dialog or continue with the login process.
				if (credentialsChanged) {
					// Ask the user to confirm the credentials change.
					showCredentialsChangedDialog(cm, credentialsChanged);
				}
				else {
					// Continue login. 
					continueLogin(cm, credentialsChanged);
				}
			}
		});
	}

	/** 
	 * Update the text view that indicates the habilitation. 
	 * */
	private void updateHabilitationIndicator() {
		// Any habilitation other than the three below leaves the indicator text as the layout sets
		// it.
		String habilitation = HabilitationPrefs.getHabilitation(this);
		TextView habilitationIndicator = findViewById(R.id.habilitation_indicator);
		if (habilitation.equals("DEPOSITAIRE")) {
			habilitationIndicator.setText(R.string.habilitation_depositaire);
		}
		else if (habilitation.equals("PORTEUR")) {
			habilitationIndicator.setText(R.string.habilitation_porteur);
		}
		else if (habilitation.equals("PORTEUR_PLUS")) {
			habilitationIndicator.setText(R.string.habilitation_porteur_plus);
		}
	}

	/** 
	 * Checks if android auto time is enabled. 
	 * @param context The application context.
	 * @return True if auto time is enabled, false otherwise.
	 */
	private static boolean isAutoTimeEnabled(Context context) {
		boolean isEnabled = false;
		// AUTO_TIME lives in Settings.System before API 17 and in Settings.Global from 17 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isEnabled = isAutoTimeEnabledSystem(context);
		}
		else {
			isEnabled = isAutoTimeEnabledGlobal(context);
		}
		return isEnabled;
	}
	
	/** 
	 * Checks if android auto time is enabled (new Jelly Bean implementation). 
	 * @param context The application context.
	 * @return True if auto time is enabled, false otherwise.
	 */
	private static boolean isAutoTimeEnabledGlobal(Context context) {
		// A missing setting reads as 0 and counts as disabled.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
	}

	/** 
	 * Checks if android auto time is enabled (old implementation). 
	 * @param context The application context.
	 * @return True if auto time is enabled, false otherwise.
	 */
	private static boolean isAutoTimeEnabledSystem(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
	}

	/** 
	 * Returns a flag indicated the that the auto-time message has been hidden. 
	 * @return True if the auto-time message has been hidden, false otherwise.
	 * */
	private boolean isAutoTimeMsgHidden() {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean(getString(R.string.pref_remove_autotime_msg_key), false);
	}

	@Override
	public void afterTextChanged(Editable s) {
		String login = loginEdit.getText().toString();
		// A login containing a space or failing PathUtil.isValid disables the button and shows the
		// error. A valid value clears the error with null.
		boolean valid = !login.contains(" ") && PathUtil.isValid(login);
		loginButton.setEnabled(valid);
		loginEdit.setError(!valid ? getString(R.string.text_error_hint) : null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
		// Do nothing. 
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { 
		// Do nothing. 
	}

	/** 
	 * Displays a dialog asking to confirm the credentials change. 
	 * @param cm The stored credentials.
	 * @param forceReset Indicates if the local data are to be reset.
	 * */
	protected void showCredentialsChangedDialog(final CredentialStore cm, final boolean forceReset) {
		// Verify if there is local data pending to be uploaded.
		boolean hasPendingData = hasPendingData();
		// Create a dialog builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// From the login button forceReset is always true, so confirming wipes the local
				// files before saving the new credentials.
				continueLogin(cm, forceReset);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Revert the credentials.
				loginEdit.setText(cm.getLogin());
				// Declining restores the stored values and saves nothing.
				passwordEdit.setText(cm.getPassword());
			}
		});
		builder.setTitle(R.string.credentials_changed_dlg_title);
		// Set the message.
		if (hasPendingData) {
			// The extra warning appears because the reset also deletes files still waiting to be
			// uploaded.
			builder.setMessage(getString(R.string.credentials_changed_dlg_msg) + "\n\n" + getString(R.string.credentials_changed_sent_data_dlg_msg));
		}
		else {
			builder.setMessage(R.string.credentials_changed_dlg_msg);
		}		
		// Show the dialog.
		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the action bar.
		getActionBar().hide();
		// Bind the view.
		setContentView(R.layout.login_screen);
		// Update the login form UI.
		bindLoginForm();
		// Enable the login fields depending on the 'enable_login' option.
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		updateLoginFieldsEnabled(prefs);
		
		// If an upgrade has been performed, then update the shown message flag.
		if (AppVersion.isVersionChanged(this)) {
			// The "don't show again" choice is cleared on each start until a login stores the new
			// version code.
			prefs.edit().putBoolean(getString(R.string.pref_remove_autotime_msg_key), false).commit();
		}
		
		// If the auto time is not set, display a message to tell the user to set it automatically.
		if (!isAutoTimeEnabled(this) && !isAutoTimeMsgHidden()) {
			showAutoTimeDialog();
		}
		
		// If the version has been upgraded, display the new version screen.
		if (AppVersion.isUpgradeFromStoredVersion(LoginActivity.this)) {
			startActivity(new Intent(LoginActivity.this, NewVersionInstalledActivity.class));
		}		
		
		// When not running in an emulator, store default values.
		if (!DeviceUtils.isEmulator()) {
			// These values are overwritten on every start on this path. MainMenuActivity writes
			// the publisher key again.
			prefs.edit().putString(getString(R.string.pref_license_editeur_key), CryptoUtils.encryptString(RawKeyStore.getOrCreateRawKey(this), "Sample Vendor")).commit();
			prefs.edit().putBoolean(getString(R.string.pref_keep_cli_order_key), false).commit();
			HabilitationPrefs.setHabilitation(this, "DEPOSITAIRE");
		}

		// Permissions are requested last, after any dialog or new-version screen started above.
		requestMissingPermissions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check if a license id is stored.
		LicenseChecker lc = new LicenseChecker(this);
		lc.loadLicenseState();
		// The field is true when a license id is stored, not when a network is present. It is
		// refreshed on every resume, so an id stored while away takes effect on return.
		hasNetwork = lc.hasLicenseId();

		// Update the habilitation indicator.
		updateHabilitationIndicator();
	}

	/** 
	 * Terminates the login process and starts the next activity. 
	 * @param cm The credentials model.
	 * @param credentialsChanged Indicates if the credentials have changed.
	 * */
	protected void continueLogin(final CredentialStore cm, boolean credentialsChanged) {
		// Local data is reset before the new credentials are saved. Old downloads are cleaned on
		// every login.
		if (credentialsChanged) {
			// Delete the files from the file system.
			resetLocalData();			
		}
		// Delete old downloaded files.
		deleteOldDownloads();
		// Save the credentials values.
		cm.saveCredentials(loginEdit.getText().toString(), passwordEdit.getText().toString());
		// If running on a emulator with network access, start the connection screen.
		if (NetworkUtils.isNetworkAvailable(this, false) && DeviceUtils.isEmulator()) {
			// Open the connection activity.
			startActivity(new Intent(LoginActivity.this, ConnectionActivity.class));
		}
		else {
			// Open the main menu activity.
			startActivity(new Intent(LoginActivity.this, MainMenuActivity.class));			
		}
	}
}
