/*
 * Shows the installed app version and lets the menu open a user guide PDF. If the guide is already
 * in the external Download folder it is opened at once; otherwise a DownloadTask fetches it there
 * and onFileDownloaded opens it. The downloadTask field holds the download in progress and is
 * cleared when it completes, when it is cancelled and in onPause, which also cancels it so the
 * download stops when the screen leaves the foreground.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ApiKeys;

import com.sollafen.roundnavigation.R;

import app.util.AppVersion;
import app.util.DialogHelper;
import app.util.NetworkUtils;

import app.sync.DownloadTask;

import java.io.File;
import java.net.HttpURLConnection;

public class NewVersionInstalledActivity extends Activity implements DownloadTask.SingleFileListener {

	/**
	 * Guide download in progress, or null when none is running; only the user guide menu item sets
	 * it.
	 */
	private DownloadTask downloadTask;

	@Override
	public void onDownloadCancelled() {
		// Clearing the reference means a later onPause does not try to cancel a task that has
		// already stopped.
		downloadTask = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_version_screen);

		// Update UI
		TextView versionTile = (TextView) findViewById(R.id.new_version_tile);
		versionTile.setText(getString(R.string.version_app, AppVersion.getVersionName(this)));

		// Customize action bar
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_version_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_user_guide:
				// The guide is looked up in the same Download subfolder the download writes to, so
				// a guide fetched earlier is reused instead of fetched again.
				File externalDir = getExternalFilesDir(null);
				File downloadFolder = new File(externalDir, "Download/");
				File userGuide = new File(downloadFolder, getString(R.string.user_guide_file));
				if (userGuide.exists()) {
					// Guide exists, open it
					openPdf(userGuide);
				} else {
					if (NetworkUtils.isNetworkAvailable(this, false)) {
						ApiKeys apiKeys = new ApiKeys();

						// Guide doesn't exist, attempt to download and then open
						downloadTask = new DownloadTask(this, "http://www.roundservice.example/data-rn/download-rn-mobile-app/",
								userGuide.getName(), apiKeys.getLogin(), apiKeys.getPassword(), downloadFolder, this);
						downloadTask.execute();
					} else {
						// Attempt to access network failed, show failure message
						DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_for_userguide);
					}
				}
				return true;

			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
	}

	@Override
	public void onFileDownloaded(boolean success, int responseCode, String file) {
		// A network success with any status other than 200 is still routed to the HTTP error
		// dialog with that code.
		if (success && responseCode == HttpURLConnection.HTTP_OK) {
			// Open pdf
			File downloadFolder = new File(getExternalFilesDir(null), "Download/");
			// Only names ending in .pdf are opened; any other file stays in the folder and no
			// viewer is launched.
			if (file.endsWith(".pdf")) {
				openPdf(new File(downloadFolder, file));
			}
		} else {
			DialogHelper.showHttpError(this, responseCode, null);
		}
		downloadTask = null;
	}

	private void openPdf(File file) {
		// Launch external app to view PDF
		Uri uri = Uri.fromFile(file);
		// From Android N, giving another app a file URI throws, so the URI comes from the
		// FileProvider authority instead; the read-permission flag below lets the viewer open it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(this, "com.sollafen.roundnavigation.provider", file);
		}
		Intent openPDFIntent = new Intent(Intent.ACTION_VIEW, uri);
		openPDFIntent.setDataAndType(uri, "application/pdf");
		openPDFIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openPDFIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(openPDFIntent);
		} catch (ActivityNotFoundException e) {
			// If no installed app handles PDFs, a toast is shown instead of the activity crashing.
			Toast.makeText(this, R.string.no_pdf_viewer, Toast.LENGTH_LONG).show();
		}
	}
}
