package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.sollafen.roundnavigation.R;

import app.sync.LicenseInfoTask;
import app.util.DialogHelper;
import app.util.NetworkUtils;
import app.util.ScreenOrientation;

/**
 * LicenseInfoActivity
 * This {@link Activity} is responsible to display the license information
 */
public class LicenseInfoActivity extends Activity implements LicenseInfoTask.LicenseInfoListener {

	// UI fields.
	private EditText emailField;
	private EditText deviceNameField;

	// Asynchronous task.
	private LicenseInfoTask loadTask;

	/**
	 * The screen is filled only from the result of LicenseInfoTask. Without network no task starts
	 * and the fields stay unbound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_info_screen);
		// Verify if the device has network access.
    	boolean hasNetwork = NetworkUtils.isNetworkAvailable(this, false);
    	// Perform the action.
    	if (hasNetwork) {
    		// Asynchronous loading of the license info.
    		loadTask = new LicenseInfoTask(this, this);
    		// The task reports back through onResult or onLicenseInfoCancelled, and both clear loadTask.
    		// This way onPause only cancels a task that is still running.
    		loadTask.execute();
    		// Bind the UI fields.
    		emailField = findViewById(R.id.user_email);
    		// These fields are bound only on this branch because onResult, the only place that
    		// writes them, is reached only from the task started here.
    		deviceNameField = findViewById(R.id.device_name);
    	}
    	// The device does not have network access.
    	else {
			// Show the error message.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Without network there is nothing to show, so acknowledging the message
					// closes the screen.
					finish();					
				}
			});
			builder.setTitle(R.string.no_network_title);
			builder.setMessage(R.string.no_network_license_info_msg);
			builder.show();
    	}
    	// Lock the screen orientation.
    	ScreenOrientation.lockToCurrentOrientation(this);
    	// Modify the action bar.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	/**
	 * Triggered by the system when an action item is selected. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancel any running asynchronous task.
		if (loadTask != null) {
			// Leaving the screen stops the load, and it is not restarted on resume. The null
			// prevents a second cancel on a later pause.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Only status 200 fills the fields. Any other value goes to DialogHelper, and closing that
	 * dialog ends the activity.
	 */
	@Override
	public void onResult(int status, String email, String deviceName, String publisher) {
		// The no error case.
		if (status == 200) {
			// Set the UI fields.
			emailField.setText(email);
			deviceNameField.setText(deviceName);
		}
		// Some error.
		else {
			// Show the error message.
			DialogHelper.showHttpError(this, status, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// End the activity.
					finish();					
				}
			});
		}
		// The task is finished, so onPause must not cancel it.
		loadTask = null;
	}

	@Override
	public void onLicenseInfoCancelled() {
		loadTask = null;		
	}
}
