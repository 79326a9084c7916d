/*
 * Lists the rounds that still have files to upload and sends one round per group click through a
 * ZipUploadTask. reloadPendingRounds rebuilds the pending list from RoundManager on create, on
 * resume, after a successful upload and after a delete, always refilling the list the adapter
 * holds. A long click on a round opens a contextual action mode whose only action deletes that
 * round's files after confirmation. The running upload is kept in uploadTask so onPause can cancel
 * it; the field is cleared when the task finishes or reports cancellation.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import app.core.CredentialStore;
import app.core.RoundManager;

import com.sollafen.roundnavigation.R;

import app.util.DialogHelper;
import app.util.NetworkUtils;

import app.ui.FileListAdapter;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import app.sync.ZipUploadTask;

import model.Route;
import model.Round;

/**
 * An activity which lists the played rounds still to be uploaded and uploads them on click
 */
public class UploaderActivity extends ExpandableListActivity implements ZipUploadTask.ZipUploadCallback, FileListAdapter.GroupActionListener, ExpandableListView.OnGroupClickListener, AdapterView.OnItemLongClickListener {
	private RoundManager roundStore;
	/**
	 * Shared with the adapter; reloads clear and refill it rather than replace it.
	 */
	private List<Round> pendingRounds;
	private FileListAdapter adapter;
	private ZipUploadTask uploadTask;
	private ActionMode actionMode;
	/**
	 * Index of the long-clicked round, read by the delete dialog after the action mode has closed.
	 */
	private int selectedGroup;

	private ActionMode.Callback actionCallback = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false keeps the menu built once in onCreateActionMode.
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();

			inflater.inflate(R.menu.contextual_menu_upload, menu);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_delete_upload:
				confirmDeleteUpload();
				mode.finish();
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			adapter.setSelection(-1, -1);
			adapter.notifyDataSetChanged();
			actionMode = null;
		}
	};

	/**
	 * reloads all the rounds which have uploads or played tracks not already uploaded
	 */
	private void reloadPendingRounds() {
		// Loads the store first so the test below sees the current files.
		roundStore.loadRounds();
		pendingRounds.clear();

		for (Round round : roundStore.getRounds()) {
			boolean hasPendingTracks = false;

			// A round is pending when it lists file names, or otherwise when any route has a
			// portage or cre file. Example: a round with no file names whose second route has a
			// cre file is kept; one with neither is left out.
			if (round.getFileNames().size() > 0) {
				hasPendingTracks = true;
			} else {
				for (Route route : round.getRoutes()) {
					if (route.getPortageFile() != null || route.getCreFile() != null) {
						hasPendingTracks = true;
					}
				}
			}

			if (hasPendingTracks) {
				pendingRounds.add(round);
			}
		}
	}

	/**
	 * display a dialog message when upload failed, reload rounds otherwise
	 */
	@Override
	public void onUploadFinished(boolean success, int code) {
		// Only a success with HTTP 200 counts; any other outcome shows the HTTP error for the code
		// and leaves the list as it was.
		if (success && code == HttpURLConnection.HTTP_OK) {
			reloadPendingRounds();
			adapter.notifyDataSetChanged();
		} else {
			DialogHelper.showHttpError(this, code, null);
		}

		uploadTask = null;
	}

	/**
	 * request user confirm before deleting an upload
	 */
	protected void confirmDeleteUpload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads selectedGroup when OK is pressed; after clearRoundFiles the reload drops
				// the round if it no longer passes the pending test.
				roundStore.clearRoundFiles(pendingRounds.get(selectedGroup));
				reloadPendingRounds();
				adapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(R.string.confirm_remove_upload_title);
		builder.setMessage(getString(R.string.confirm_remove_upload_msg, pendingRounds.get(selectedGroup).getName()));
		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File filesDir = getFilesDir();
		File file = new File(filesDir, "desc");

		roundStore = new RoundManager(this, file);
		pendingRounds = new ArrayList<>();
		// Filled before the adapter is built so the first layout has the rounds; onResume reloads
		// again.
		reloadPendingRounds();
		setListAdapter(adapter = new FileListAdapter(this, pendingRounds, false, this));
		getExpandableListView().setOnGroupClickListener(this);
		getExpandableListView().setOnItemLongClickListener(this);
		getExpandableListView().setGroupIndicator(null);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	/**
	 * starts an asynchronous upload task
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
		// A click while the action bar is shown only closes it.
		if (actionMode != null) {
			actionMode.finish();
		} else {
			if (NetworkUtils.isNetworkAvailable(this, false)) {
				String login = new CredentialStore(this).getLogin();

				// The remote folder is the login, a path separator and "reception/"; for a login
				// abc this gives abc/reception/.
				login += File.separator;
				uploadTask = new ZipUploadTask(this, pendingRounds.get(position), login + "reception/", this);
				uploadTask.execute();
			} else {
				DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_msg);
			}
		}

		// Returning true stops the list from expanding or collapsing the group on a click.
		return true;
	}

	/**
	 * starts action mode when a round is long clicked
	 * 
	 * @param position
	 * @param id
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean handled = true;
		long packedPosition = getExpandableListView().getExpandableListPosition(position);

		selectedGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
		int selectedChild = ExpandableListView.getPackedPositionChild(packedPosition);

		// Only round rows start the action mode; a long click on a child is consumed and does
		// nothing.
		if (selectedChild < 0) {
			adapter.setSelection(selectedGroup, selectedChild);
			adapter.notifyDataSetChanged();

			// A second long click while the mode is shown closes it, and onDestroyActionMode
			// clears the highlight.
			if (actionMode == null) {
				actionMode = startActionMode(actionCallback);
			} else {
				actionMode.finish();
			}
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * cancel upload when pausing
	 */
	@Override
	public void onPause() {
		super.onPause();
		// cancel(true) is called and the reference dropped, so a later click starts a new task.
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
	}

	/**
	 * reload all the rounds which have to be uploaded
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every return, so rounds played elsewhere appear here.
		reloadPendingRounds();
		adapter.notifyDataSetChanged();
	}

	/**
	 * do nothing on group update request. Modify group doesn't make sense while round contains both
	 * upload files and played files.
	 */
	@Override
	public void onGroupUpdate(int position) {
	}

	/**
	 * forgets the upload task once it is cancelled
	 */
	@Override
	public void onUploadCancelled() {
		uploadTask = null;
	}

	/**
	 * expands the requested group
	 */
	@Override
	public void onGroupExpand(int position) {
		// Expands only when collapsed; the adapter asks for this through GroupActionListener.
		if (!getExpandableListView().isGroupExpanded(position)) getExpandableListView().expandGroup(position);
	}

	/**
	 * collapses the requested group
	 */
	@Override
	public void onGroupCollapse(int position) {
		if (getExpandableListView().isGroupExpanded(position)) getExpandableListView().collapseGroup(position);
	}
}
