package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.MapDownloader;

import com.sollafen.roundnavigation.R;

import app.util.DialogHelper;
import app.util.NetworkUtils;

import app.ui.MapFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapSelectorActivity extends ListActivity {

	private List<String> mapFiles;
	private MapFileAdapter mapAdapter;
	private int selectedPosition;
	private File externalFilesDir;

	private MapDownloader downloadTask;

	// Contextual action bar
	private ActionMode actionMode;
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode,
		// but may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mapAdapter.setSelectedIndex(-1);
			mapAdapter.notifyDataSetChanged();
			actionMode = null;
		}

		// Called when the action mode is created
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_menu_map, menu);
			return true;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete:
					deleteSelectedMap();
					mode.finish();
					return true;

				default:
					return false;
			}
		}
	};

	private void deleteSelectedMap() {
		// Delete selected map from storage
		File[] files = externalFilesDir.listFiles();
		for (File file : files) {
			if (file.getName().equals(mapFiles.get(selectedPosition))) {
				file.delete();
			}
		}

		// Reload list of selectable maps
		mapFiles.clear();
		loadMapFiles();
		mapAdapter.notifyDataSetChanged();
	}

	private void loadMapFiles() {
		String[] maps = externalFilesDir.list();
		if (maps != null) {
			for (String file : maps) {
				if (file.endsWith(".map")) {
					mapFiles.add(file);
				}
			}
			sortMapFiles(mapFiles);
		}
	}

	@Override
	public void onBackPressed() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String mapPath = settings.getString(getString(R.string.pref_map_file_path_key),
				getString(R.string.pref_map_file_path_default));

		// Force return to login screen if map file is set as selected, but
		// it doesn't exist
		File map = new File(mapPath);
		if (!map.exists()) {
			Intent login = new Intent(getApplicationContext(), LoginActivity.class);
			login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(login);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_map_file_selector);

		externalFilesDir = getExternalFilesDir(null);
		// Make sure "Download" directory exists
		File downloadFolder = new File(externalFilesDir, "Download/");
		if (!downloadFolder.exists()) {
			downloadFolder.mkdir();
		}

		// Build list of selectable map files
		mapFiles = new ArrayList<>();

		loadMapFiles();

		if (mapFiles.size() == 0) {
			DialogHelper.showMessage(this, R.string.download_required_title, R.string.download_required_msg);
		}

		// Create adapter for selectable map files list
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String selected = settings.getString(getString(R.string.pref_map_file_path_key),
				getString(R.string.pref_map_file_path_default));
		selected = selected.substring(selected.lastIndexOf(File.separator) + 1);
		this.setListAdapter((mapAdapter = new MapFileAdapter(this, mapFiles, selected)));

		// Make sure list is scrolled to top
		getListView().setSelection(0);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Record selected map choice
				selectedPosition = position;

				// Cancel any action bar that may be active
				if (actionMode != null) {
					actionMode.finish();
				}

				File selectedMapFile = new File(externalFilesDir, mapFiles.get(selectedPosition));

				settings.edit().putString(getString(R.string.pref_map_file_path_key), selectedMapFile.getPath())
						.commit();
				mapAdapter.setSelectedFile(mapFiles.get(selectedPosition));
				mapAdapter.notifyDataSetChanged();
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				selectedPosition = position;
				mapAdapter.setSelectedIndex(position);
				mapAdapter.notifyDataSetChanged();

				if (actionMode == null) {
					// Start the CAB using the ActionMode.Callback defined above
					actionMode = startActionMode(actionModeCallback);
				}

				return true;
			}
		});

		// Customize action bar
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_selector_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_primary_download_data:
				if (NetworkUtils.isNetworkAvailable(this, false)) {
					downloadTask = new MapDownloader(this, mapFiles, externalFilesDir,
							"http://www.roundservice.example/data-rn/download-mobile-maps/");
					downloadTask.fetchMapList();
				} else {
					DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_msg);
				}
				return true;

			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (downloadTask != null) {
			downloadTask.cancelFetch();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (actionMode != null) {
			actionMode.finish();
		}

		// Reload currently selected file and available list of map files
		mapFiles.clear();
		loadMapFiles();
		mapAdapter.notifyDataSetChanged();
	}

	private void sortMapFiles(List<String> mapFiles) {
		Collections.sort(mapFiles, new Comparator<String>() {
			@Override
			public int compare(String mapFile1, String mapFile2) {
				return mapFile1.compareToIgnoreCase(mapFile2);
			}
		});
	}
}
