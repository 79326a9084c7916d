package com.sollafen.roundnavigation.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sollafen.roundnavigation.R;

import app.sync.MapInstallTask;
import app.util.ScreenOrientation;

import java.io.File;

/**
 * MapInstallerActivity
 * This class is responsible to install the map files to be used by the application.
 */
public class MapInstallerActivity extends Activity implements MapInstallTask.InstallListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Callers must pass MAP_PATH_KEY in the extras. Without the extras or the key, this fails
		// before the task starts.
		super.onCreate(savedInstanceState);
		// Get the args.
		Bundle extras = getIntent().getExtras();
		// Get the map file path.
		String mapPathName  = extras.getString("MAP_PATH_KEY");
		// Install the map file.
		new MapInstallTask(this, new File(mapPathName), this).execute();
		// Lock the screen orientation.
		ScreenOrientation.lockToCurrentOrientation(this);
	}

	@Override
	public void onInstalled(boolean result) {
		// On success the screen closes silently. On failure it waits for OK before closing.
		if (result) {
			// Close the activity.			
			finish();
		}
		else {
			// Display the error message.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setTitle(R.string.map_error_download_title);
			builder.setMessage(R.string.map_error_download_msg);
			builder.show();
		}
	}
}
