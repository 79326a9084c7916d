/*
 * Lists the rounds and their delivery points, and opens the recorder, play summary or track editor
 * for a clicked item, according to the mode (0, 1 or 2) read from the starting intent. Long clicks
 * start a contextual action mode whose menu depends on the mode, on the selected route's track and
 * on a copied track. Its actions read the selectedGroup and selectedChild fields, where a child of
 * -1 stands for the whole round. Each change reloads the rounds from RoundManager into the one
 * list the adapter holds. Download and export tasks report through onRoundsChanged and onExported,
 * and onPause cancels them.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import app.core.ClipboardPrefs;
import app.core.HabilitationPrefs;
import app.core.RoundDownloadController;
import app.core.RoundManager;
import app.core.SessionStore;

import com.sollafen.roundnavigation.R;

import app.util.DialogHelper;
import app.util.LocationUtils;
import app.util.NetworkUtils;

import app.ui.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.sync.ExportTrackTask;

import model.Route;

import model.Round;

/**
 * An activity which lists the rounds to record, play or edit.
 */
public class RoundSelectorActivity extends ExpandableListActivity implements ExpandableListView.OnGroupClickListener,
		AdapterView.OnItemLongClickListener, FileListAdapter.GroupActionListener, RoundDownloadController.RoundsCallback, ExportTrackTask.ExportListener {
	/**
	 * Selector mode from the intent: 0 opens the recorder, 1 the play summary (and lists only
	 * pending rounds), 2 the editor.
	 */
	private int mode;
	private RoundManager roundStore;
	/**
	 * The same list object the adapter was built with; reloads clear and refill it instead of
	 * assigning a new list, so the adapter keeps seeing current data.
	 */
	private List<Round> rounds;
	private FileListAdapter adapter;
	/**
	 * Index of the selected round, set by clicks and long clicks and read later by the action
	 * mode, the dialogs and the tasks.
	 */
	private int selectedGroup;
	/**
	 * Index of the selected route within that round, or -1 when the round itself is selected (the
	 * value getPackedPositionChild gives for a group row).
	 */
	private int selectedChild;
	/**
	 * Non-null only while the contextual action bar is shown; cleared in onDestroyActionMode, and
	 * used so that a further long click or any click closes the bar.
	 */
	private ActionMode actionMode;
	private RoundDownloadController syncTask;
	private ExportTrackTask exportTask;

	/**
	 * Builds the contextual menu from the selection as it is when the mode starts.
	 */
	private ActionMode.Callback actionCallback = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();

			// Play mode gets its own menu, with none of the track actions below.
			if (RoundSelectorActivity.this.mode == 1) {
				inflater.inflate(R.menu.contextual_menu_play, menu);
			} else {
				inflater.inflate(R.menu.contextual_menu, menu);

				// For a delivery point the round delete action goes; a route with a track keeps
				// copy, export and delete track, while one without a track keeps only paste among
				// the track actions.
				if (selectedChild >= 0) {
					menu.removeItem(R.id.menu_delete_round);
					Route route = rounds.get(selectedGroup).getRoutes().get(selectedChild);

					if (route.getTrackFile() == null) {
						menu.removeItem(R.id.menu_export_track);
					}

					menu.removeItem(route.getTrackFile() == null ? R.id.menu_copy_track : R.id.menu_paste_track);

					if (route.getTrackFile() == null) {
						menu.removeItem(R.id.menu_delete_track);
					}
				} else {
					// For a whole round copy and paste do not apply, and delete and export track
					// stay only when hasTracks is true.
					menu.removeItem(R.id.menu_copy_track);
					menu.removeItem(R.id.menu_paste_track);

					if (!rounds.get(selectedGroup).hasTracks()) {
						menu.removeItem(R.id.menu_delete_track);
						menu.removeItem(R.id.menu_export_track);
					}
				}
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every handled action finishes the mode after starting its work; onDestroyActionMode
			// resets only the adapter's highlight, so selectedGroup and selectedChild still hold
			// the selection when a dialog's OK button runs later.
			switch (item.getItemId()) {
			case R.id.menu_delete_round:
				confirmDeleteRound();
				mode.finish();
				return true;
			case R.id.menu_delete_track:
				confirmDeleteTrack();
				mode.finish();
				return true;
			case R.id.menu_copy_track:
				// Stores the route's track file name in the clipboard preference; hasTrackFile
				// later checks that name against the app's files directory before a paste is
				// offered.
				Route route = rounds.get(selectedGroup).getRoutes().get(selectedChild);

				ClipboardPrefs.setClipboardText(RoundSelectorActivity.this, route.getTrackFile());
				Toast.makeText(RoundSelectorActivity.this, getString(R.string.copy_track_toast_msg, route.getName()), Toast.LENGTH_LONG).show();
				mode.finish();
				return true;
			case R.id.menu_paste_track:
				pasteTrack();
				mode.finish();
				return true;
			case R.id.menu_export_track:
				exportTrack();
				mode.finish();
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// -1, -1 clears the highlighted row.
			adapter.setSelection(-1, -1);
			adapter.notifyDataSetChanged();
			actionMode = null;
		}
	};

	/**
	 * starts track export task
	 */
	private void exportTrack() {
		// selectedChild is -1 when the whole round was selected and is passed on as is, together
		// with all of the round's routes; the result arrives in onExported.
		exportTask = new ExportTrackTask(this, rounds.get(selectedGroup).getRoutes(), selectedChild, rounds.get(selectedGroup).getName(), this);
		exportTask.execute();
	}

	/**
	 * handles a click on a round or on one of its delivery points
	 * 
	 * @param groupPosition
	 * @param childPosition negative when the round itself was clicked
	 * @return
	 */
	private boolean handleChildClick(int groupPosition, int childPosition) {
		// Any click while the action bar is shown only closes it.
		if (actionMode != null) {
			actionMode.finish();
			return true;
		} else {
			selectedGroup = groupPosition;
			selectedChild = childPosition;
			// whole keeps the original round so it can be put back after the launch.
			Round round = rounds.get(selectedGroup), whole = round;

			// For a delivery point click, a copy of the round takes its place in the list and is cut
			// down to that one point before it is passed on; RoundManager's own round stays whole
			// for its saves, and takes its place back below, as no reload follows when nothing
			// opens (the recorder's location dialog).
			if (selectedChild >= 0) {
				// The copy gets a new ArrayList of the same Route objects, so removing routes from
				// it leaves the stored round's list intact.
				rounds.set(selectedGroup, round = new Round(round.getId(), round.getName(), new ArrayList<>(round.getRoutes()), round.getStatus()));
				Route route = rounds.get(selectedGroup).getRoutes().get(selectedChild);

				// keep only the clicked delivery point
				for (int i = 0; i < round.getRoutes().size();) {
					if (route != round.getRoutes().get(i)) {
						round.getRoutes().remove(i);
					} else {
						++i;
					}
				}
				// The expanded list must learn that the round lost routes before it lays out again.
				adapter.notifyDataSetChanged();
			}

			// A round with no routes opens nothing.
			if (round.getRoutes().size() > 0) {
				if (this.mode == 0) {
					openRecorder();
				} else if (this.mode == 1) {
					openPlaySummary();
				} else if (this.mode == 2) {
					openEditor();
				}
			}
			if (selectedChild >= 0) {
				rounds.set(selectedGroup, whole);
				adapter.notifyDataSetChanged();
			}
		}

		// Reached after a launch or when nothing opened; true is returned only when the click just
		// closed the action mode.
		return false;
	}

	/**
	 * returns true if a track had been copied
	 */
	private boolean hasTrackFile() {

		boolean res = false;

		String file = ClipboardPrefs.getClipboardText(this);

		// True only when the clipboard holds a non-empty name and a file of that name exists in
		// getFilesDir(); a name whose file has since been deleted gives false.
		res = file.length() > 0 && ((new File(getFilesDir(), file)).exists());

		return res;
	}

	/**
	 * duplicates the copied track into the selected delivery point
	 */
	private void pasteTrack() {
		// Hands the selected round and route index to RoundManager, then reloads from the store so
		// the list shows the saved result.
		roundStore.saveSegment(rounds.get(selectedGroup), selectedChild);
		rounds.clear();
		rounds.addAll(mode == 1 ? roundStore.getPendingRounds() : roundStore.getRounds());
		adapter.notifyDataSetChanged();
	}

	/**
	 * opens track editor activity
	 */
	private void openEditor() {
		// SessionStore gets 0 before the editor and 1 before the recorder; the play summary sets
		// none.
		SessionStore.setSession(this, 0);

		Intent intent = new Intent(this, EditorActivity.class);

		// When a delivery point was clicked this is the cut-down copy, since handleChildClick
		// swaps it in before calling here.
		intent.putExtra("ROUND_KEY", rounds.get(selectedGroup));

		startActivity(intent);
	}

	private void openPlaySummary() {
		Intent intent = new Intent(this, PlaySummaryActivity.class);

		intent.putExtra("ROUND_KEY", rounds.get(selectedGroup));

		startActivity(intent);
	}

	/**
	 * opens track recording activity
	 */
	private void openRecorder() {
		// Without GPS the recorder is not started and a dialog is shown instead; handleChildClick
		// then restores the whole round.
		if (LocationUtils.isGpsEnabled(this)) {
			SessionStore.setSession(this, 1);

			Intent intent = new Intent(this, RoundActivity.class);

			intent.putExtra("ROUND_KEY", rounds.get(selectedGroup));

			startActivity(intent);
		} else {
			LocationUtils.showGpsDisabledDialog(this);
		}
	}

	@Override
	public void onRoundsChanged(List<Round> newRounds) {
		// Called by RoundDownloadController when a download ends: the new rounds go to
		// replaceRounds, the store is saved and loaded back, and only then is the list refilled
		// from it.
		roundStore.replaceRounds(newRounds, true);
		roundStore.saveRounds();
		roundStore.loadRounds();
		rounds.clear();
		rounds.addAll(mode == 1 ? roundStore.getPendingRounds() : roundStore.getRounds());
		roundStore.refreshStates();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onExported(File exportFile) {
		// A null file means the export failed; the task reference is dropped in both branches.
		if (exportFile == null) {
			DialogHelper.showMessage(this, R.string.export_track, R.string.export_track_failed_msg);
			exportTask = null;
			return;
		}
		Uri uri = Uri.fromFile(exportFile);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(this, "com.sollafen.roundnavigation.provider", exportFile);
		}

		Intent intent = new Intent(Intent.ACTION_SEND, uri);

		intent.setDataAndType(uri, "application/gpx+xml");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Lets the receiving app read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// The chooser lets the user pick which app receives the GPX file.
		startActivity(Intent.createChooser(intent, getString(R.string.export_track)));
		exportTask = null;
	}

	@Override
	public void onGroupUpdate(int position) {
		// Updates a single round: it is wrapped in a one-element list for the controller, whose
		// result comes back through onRoundsChanged.
		if (NetworkUtils.isNetworkAvailable(this, false)) {
			syncTask = new RoundDownloadController(this, mode, this);

			List<Round> rounds = new ArrayList<>();

			// The local list shadows the field, hence this.rounds.
			rounds.add(this.rounds.get(position));

			syncTask.setRounds(rounds);
			syncTask.startDownload();
		} else {
			DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_msg);
		}
	}

	/**
	 * request user confirm before deleting a round
	 */
	protected void confirmDeleteRound() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only on OK and reads selectedGroup at that moment, after the action mode
				// has closed.
				roundStore.deleteRound(rounds.get(selectedGroup));
				rounds.clear();
				rounds.addAll(mode == 1 ? roundStore.getPendingRounds() : roundStore.getRounds());
				adapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(R.string.confirm_remove_round_title);
		builder.setMessage(getString(R.string.confirm_remove_round_msg, rounds.get(selectedGroup).getName()));
		builder.show();
	}

	/**
	 * opens the activity matching the selector mode for the clicked delivery point
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// In play mode delivery points are not clickable; returning true consumes the click.
		if (mode != 1) {
			return handleChildClick(groupPosition, childPosition);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// getExtras() must not be null, so the intent has to carry extras; an absent key reads as
		// 0, the record mode.
		mode = extras.getInt("selector_key");

		if (mode == 0) {
			setTitle(R.string.title_activity_record_selector);
		} else if (mode == 1) {
			setTitle(R.string.title_activity_play_selector);
		} else if (mode == 2) {
			setTitle(R.string.title_activity_editor_selector);
		}

		File filesDir = getFilesDir();
		File file = new File(filesDir, "desc");

		roundStore = new RoundManager(this, file);

		// Starts empty; onResume, which follows onCreate, fills it.
		rounds = new ArrayList<>();
		// The adapter is told whether the selector is in play mode, and it reports group actions
		// back through this activity.
		setListAdapter(adapter = new FileListAdapter(this, rounds, mode == 1, this));
		getExpandableListView().setOnChildClickListener(this);
		getExpandableListView().setOnGroupClickListener(this);
		getExpandableListView().setOnItemLongClickListener(this);
		getExpandableListView().setGroupIndicator(null);
		getExpandableListView().setFastScrollEnabled(true);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	/** Create the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.round_selector_menu, menu);
		// The update item is shown only in play mode, where it sends the listed rounds for
		// refresh.
		menu.findItem(R.id.menu_update_data).setVisible(mode == 1);
		// check whether download had been disabled, depositaires keep it anyway

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Download stays enabled when the preference was never set.
		boolean enabled = prefs.getBoolean(getString(R.string.pref_key_enable_download), true);
		if (!enabled && !HabilitationPrefs.getHabilitation(this).equals("DEPOSITAIRE")) {
			menu.removeItem(R.id.menu_download_data);
		}

		return true;
	}

	/**
	 * starts action mode
	 * 
	 * @param position
	 * @param id
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean handled = true;
		// Converts the flat list position into a packed group/child position; for a group row the
		// child part is -1.
		long packedPosition = getExpandableListView().getExpandableListPosition(position);

		selectedGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
		selectedChild = ExpandableListView.getPackedPositionChild(packedPosition);

		boolean mustDisplay;

		if (selectedChild >= 0) {
			Route route = rounds.get(selectedGroup).getRoutes().get(selectedChild);

			// A delivery point gets the action bar only outside play mode, and only when it has a
			// track or a copied track exists to paste; a round always gets it.
			mustDisplay = mode != 1 && (route.getTrackFile() != null || hasTrackFile());
		} else {
			mustDisplay = true;
		}

		if (mustDisplay) {
			// Highlights the row before the mode starts; a long click while the mode is shown
			// closes it instead, and onDestroyActionMode then clears the highlight.
			adapter.setSelection(selectedGroup, selectedChild);
			adapter.notifyDataSetChanged();

			if (actionMode == null) {
				actionMode = startActionMode(actionCallback);
			} else {
				actionMode.finish();
			}
		}

		// Returning true consumes the long click, so no normal click follows it.
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_download_data:
			// Downloads without a round list, unlike the update item, which sends the rounds
			// shown.
			if (NetworkUtils.isNetworkAvailable(this, false)) {
				syncTask = new RoundDownloadController(this, mode, this);
				syncTask.startDownload();
			} else {
				DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_msg);
			}

			return true;
		case R.id.menu_update_data:
			if (NetworkUtils.isNetworkAvailable(this, false)) {
				// With nothing listed there is nothing to update, so a message is shown instead of
				// a request.
				if (rounds.size() == 0) {
					DialogHelper.showMessage(this, R.string.round_updated_title, R.string.no_round_updated_msg);
				} else {
					syncTask = new RoundDownloadController(this, mode, this);
					syncTask.setRounds(rounds);
					syncTask.startDownload();
				}
			} else {
				DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_msg);
			}

			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * cancels download and export tasks (if any)
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The references are dropped after cancelling, so the next request after the activity
		// returns creates a new task.
		if (syncTask != null) {
			syncTask.cancelTasks();
			syncTask = null;
		}

		if (exportTask != null) {
			exportTask.cancel(true);
			exportTask = null;
		}
	}

	/**
	 * reload rounds which can be played
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so rounds changed in the recorder, player or editor appear on
		// return.
		roundStore.loadRounds();
		rounds.clear();
		rounds.addAll(mode == 1 ? roundStore.getPendingRounds() : roundStore.getRounds());
		roundStore.refreshStates();
		adapter.notifyDataSetChanged();
	}

	/**
	 * request user confirm before deleting a track
	 */
	protected void confirmDeleteTrack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clearSegment gets selectedChild, which is -1 when the whole round was selected.
				roundStore.clearSegment(rounds.get(selectedGroup), selectedChild);
				rounds.clear();
				rounds.addAll(mode == 1 ? roundStore.getPendingRounds() : roundStore.getRounds());
				adapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(R.string.confirm_remove_track_title);

		// The message names the delivery point or the round, depending on what was selected.
		if (selectedChild >= 0) {
			builder.setMessage(getString(R.string.confirm_remove_track_ilot_msg, rounds.get(selectedGroup).getRoutes().get(selectedChild).getName()));
		} else {
			builder.setMessage(getString(R.string.confirm_remove_track_round_msg, rounds.get(selectedGroup).getName()));
		}

		builder.show();
	}

	/**
	 * expands the requested group
	 */
	@Override
	public void onGroupExpand(int position) {
		// Expands only when not already expanded; the adapter asks for this through
		// GroupActionListener.
		if (!getExpandableListView().isGroupExpanded(position)) getExpandableListView().expandGroup(position);
	}

	/**
	 * collapses the requested group
	 */
	@Override
	public void onGroupCollapse(int position) {
		if (getExpandableListView().isGroupExpanded(position)) getExpandableListView().collapseGroup(position);
	}

	/**
	 * handles a click on a whole round
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View view, int position, long id) {
		// Always returns true so the list does not expand or collapse the group on a click; that
		// happens only through onGroupExpand and onGroupCollapse.
		handleChildClick(position, -1);
		return true;
	}

}
