package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import app.core.CredentialStore;
import app.core.HabilitationPrefs;
import app.core.MapFileChecker;
import app.core.RoundManager;
import app.core.RoundSyncManager;
import app.core.SdCardChecker;
import app.net.ServerConfig;
import app.util.AppVersion;
import app.util.Messages;
import app.util.RawKeyStore;
import app.util.CryptoUtils;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.Route;
import model.Round;

/**
 * MainMenuActivity
 * This {@link Activity} is responsible for the main menu screen. From this
 * activity it is possible to set the preferences, to record a round, to play a round,
 * to edit a round and to upload the round data to the server.
 */
public class MainMenuActivity extends Activity implements SdCardChecker.OkCallback, MapFileChecker.MapCheckCallback {

	// Installed habilitation type.
	private String habilitation;

	/**
	 * Load all the rounds from the storage and check if data are to be uploaded.
	 * If data are to be uploaded a message dialog is displayed.
	 */
	private void checkPendingUpload() {
		// This is the same "desc" file that LoginActivity recreates empty after a credentials
		// change.
		File dirFile = new File(getFilesDir(), "desc");
		RoundManager rm = new RoundManager(this, dirFile);
		rm.loadRounds();
		// Iterate over the round list.
		boolean needsUpload = false;
		// The loop does not stop early, and any number of matching rounds produces a single
		// message.
		for (Round r : rm.getRounds()) {
			// If the round has reported locations then an upload is needed.
			if (r.getFileNames().size() > 0) {
				needsUpload = true;
			}
			// Iterate over all the rounds routes.
			for (Route route : r.getRoutes()) {
				// Verify if the route has path information that needs to be uploaded.
				if (route.getCreFile() != null || route.getPortageFile() != null) {
					// A route counts when either its path or its stops are non-null, even if they
					// are empty.
					needsUpload = true;
				}
			}
		}
		// Display a message if an upload is needed.
		if (needsUpload) { 
			Messages.showToast(R.string.data_to_be_uploaded_msg, getLayoutInflater(), this, Gravity.CENTER);
		}
	}

	/**
	 * This method is responsible to enquiry the round directory and to verify if there are stored data
	 * that does not belong to any round (for example if a route has been removed from a round). Any unused file will be deleted. 
	 */
	private void cleanUnusedFiles() {
		File dirFile = new File(getFilesDir(), "desc");
		RoundManager rm = new RoundManager(this, dirFile);
		rm.loadRounds();
		// Iterate over the round list.
		List<String> routeNames = new ArrayList<String>();
		List<String> roundNames = new ArrayList<String>();
		for (Round r : rm.getRounds()) {
			roundNames.add(String.valueOf(r.getId()));
			for (Route route : r.getRoutes()) {
				routeNames.add(String.valueOf(route.getId()));
			}
		}
		// Iterate over the file system structure.
		File[] existingFiles = getFilesDir().listFiles();
		for (File f : existingFiles) {
			// The round directory file itself is never deleted.
			if (f.isFile() && !f.getName().equals("desc")) {
				// Handle round related files.
				if (f.getName().indexOf("_") != -1) {
					// A name containing "_" belongs to the round id before the first "_", for
					// example "12_a" to round 12. Otherwise a name containing "." belongs to the
					// route id before the first ".", for example "34.b" to route 34. A name with
					// neither is kept.
					String roundName = f.getName().substring(0, f.getName().indexOf("_"));
					if (!roundNames.contains(roundName)) {
						f.delete();						
					}
				}
				// Handle route related files.
				else if (f.getName().indexOf(".") != -1) {
					String routeName = f.getName().substring(0, f.getName().indexOf("."));
					if (!routeNames.contains(routeName)) {
						f.delete();						
					}
				}
			}
		}		
	}

	/**
	 * This method setups {@link View.OnClickListener}s for all the button on the menu.
	 */
	private void setupButtons() {
		// Bind the record round button.
		ImageButton recordButton = findViewById(R.id.record_round_button);
		// Recording and editing require DEPOSITAIRE. Playing and uploading are open to every
		// habilitation.
		recordButton.setEnabled(habilitation.equals("DEPOSITAIRE"));
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Start a RoundSelectorActivity for the select of the round
				// to be recorded.
				Intent selectIntent = new Intent(MainMenuActivity.this, RoundSelectorActivity.class);
				// RoundSelectorActivity reads "selector_key": 0 records, 1 plays, 2 edits.
				selectIntent.putExtra("selector_key", 0);
				startActivity(selectIntent);
			}
		});
		// Bind the play round button.
		ImageButton playButton = findViewById(R.id.play_round_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Start a RoundSelectorActivity for the select of the round
				// to be played.
				Intent selectIntent = new Intent(MainMenuActivity.this, RoundSelectorActivity.class);
				selectIntent.putExtra("selector_key", 1);
				startActivity(selectIntent);
			}
		});
		// Bind the editor button.
		ImageButton editButton = findViewById(R.id.editor_button);
		editButton.setEnabled(habilitation.equals("DEPOSITAIRE"));
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Start a RoundSelectorActivity for the select of the round
				// to be edited.
				Intent selectIntent = new Intent(MainMenuActivity.this, RoundSelectorActivity.class);
				selectIntent.putExtra("selector_key", 2);
				startActivity(selectIntent);
			}
		});
		// Bind the upload button.
		ImageButton uploadButton = findViewById(R.id.upload_button);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Start the UploaderActivity.
				Intent uploadIntent = new Intent(MainMenuActivity.this, UploaderActivity.class);
				startActivity(uploadIntent);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bind the view to the layout.
		setContentView(R.layout.main_menu);
		// Select the publisher from the login format.
		CredentialStore cm = new CredentialStore(this);
		// A non-empty login without "/" selects the first publisher, and anything else selects the
		// second. The choice is stored encrypted, replacing the value written by LoginActivity.
		String editor = (cm.getLogin() != null && cm.getLogin().length() > 0 && (cm.getLogin().indexOf("/") == -1)) ?
				"Northfield Press":"Central Data Group";
		Log.d("testol", "editeur:"+editor);
		// Store the publisher selected.
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString(getString(R.string.pref_license_editeur_key), 
				CryptoUtils.encryptString(RawKeyStore.getOrCreateRawKey(this), editor)).commit();
		// Get the habilitation type.
		habilitation = HabilitationPrefs.getHabilitation(this);
		// Initialize the buttons.
		setupButtons();
		// Continue only if the storage check succeeds.
		SdCardChecker sdChecker = new SdCardChecker(this, this);
		// Sync, the map check and the cleanup run only when the storage check passes. The buttons
		// stay active either way.
		if (sdChecker.checkSdCard()) {
			// Sync with the server.
			new RoundSyncManager(this).sync();
			// Check for map updates.
			new MapFileChecker(this, this).checkMap();
			// Verify that last loaded round files don't contain previous route files (i.e. if a route has been removed 
			// since last loading). If a redundant file is detected then delete it.
			cleanUnusedFiles();
		}
		// Modify the action bar.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    // Show the preference menu if the user's habilitation is equal to 'depositaire'.
	    if (!habilitation.equals("DEPOSITAIRE")) {
			// Only DEPOSITAIRE users get the settings menu.
			menu.removeItem(R.id.menu_settings);
		}
	    // Set the application version.
	    MenuItem versionItem = menu.findItem(R.id.menu_version);
		versionItem.setTitle(getResources().getString(R.string.version_app, AppVersion.getVersionName(this)));
		// Enable the round assignment menu item only if the logged user is a depositaire and the publisher does not match.
		if (new ServerConfig(this).getPublisher().equals("Valley Herald") || !habilitation.equals("DEPOSITAIRE")) {
			// The assignment item is kept only for DEPOSITAIRE users whose server publisher
			// differs from the one tested above.
			menu.removeItem(R.id.menu_ilot_assignment_change);
		}
	    // Return the creation result.
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle the item selection.
	    switch (item.getItemId()) {
	    case R.id.menu_settings:
	    	startActivity(new Intent(this, RnPreferencesActivity.class));
	        return true;
	    case R.id.menu_version:
	    	startActivity(new Intent(this, NewVersionInstalledActivity.class));
	        return true;
	    case R.id.menu_device_info:
	    	startActivity(new Intent(this, DeviceInfoActivity.class));
	        return true;	    
	    case R.id.menu_ilot_assignment_change:
	    	startActivity(new Intent(this, IlotAssignmentActivity.class));
	    	return true;
	    case R.id.menu_map:
	    	startActivity(new Intent(this, MapSelectorActivity.class));
	    	return true;
	    case android.R.id.home:
			finish();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onResume() {
		// The check runs on every resume so the message reflects data recorded on screens opened
		// from here.
		super.onResume();
		// Every time the activity is resumed, then check if the some round data are to be uploaded.
		checkPendingUpload();
	}

	@Override
	public void onOk() {
		// SdCardChecker calls this after its message, and the menu closes.
		finish();
	}

	@Override
	public void onReloadRequested() {
		// Display the map selector.
		startActivity(new Intent(this, MapSelectorActivity.class));
	}
}
