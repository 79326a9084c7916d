/*
 * Shows a loaded round as tabs: a summary tab, a distribution list tab and, unless the
 * habilitation role is "PORTEUR", one editable list tab per route. onCreate builds the tabs from
 * the round in the intent and starts a RoundLoadTask; onRoundLoaded then stores the result in the
 * static currentRound and refreshes the visible tab, while TabManager refreshes each tab as it is
 * selected. The confirm menu either starts the round directly or first saves it through
 * ExitRoundTask. The onRoundExited callback then either closes the screen, after a back-press
 * save, or offers to resume a same-day temporary save before launching RoundActivity.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import app.core.HabilitationPrefs;
import app.core.SessionStore;

import com.sollafen.roundnavigation.R;

import app.util.DateUtils;
import app.util.LocationUtils;
import app.util.ScreenOrientation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.sync.ExitRoundTask;
import app.sync.RoundLoadTask;

import model.Round;

import app.delivery.DepartureListFragment;
import app.delivery.StatsFragment;
import app.delivery.TripEditorFragment;

public class PlaySummaryActivity extends Activity
		implements RoundLoadTask.RoundLoadListener, ExitRoundTask.ExitCallback {

	/**
	 * Tags of the route list tabs, each the route index as a string; it is static so TabManager
	 * can map tags back to routes. It stays empty for the PORTEUR role.
	 */
	public static List<String> tabIds;
	/**
	 * Round shown on this screen; it is null until onRoundLoaded sets it, and TabManager skips
	 * populating tabs while it is null.
	 */
	public static Round currentRound;
	/**
	 * Confirm action from the options menu, kept so onRoundLoaded can show it only when the
	 * summary reports clients to serve.
	 */
	private static MenuItem confirmMenuItem;
	private boolean finishAfterSave; // This is only used to inform onRoundExited when it should call finish
	/**
	 * Habilitation role read at creation; it decides whether route tabs exist and whether confirm
	 * starts the round directly.
	 */
	private String role;

	private TabHost tabHost;
	private TabManager tabManager;

	/**
	 * Swaps fragments in the container as TabHost tabs change: a tab's fragment is created on its
	 * first selection and afterwards only detached and reattached, so its state survives switching
	 * away.
	 */
	static public class TabManager implements TabHost.OnTabChangeListener {
		private final Activity activity;
		private final TabHost tabHost;
		private final int containerId;
		private final HashMap<String, TabInfo> tabInfos = new HashMap<>();
		/**
		 * Tab whose fragment is currently attached, or null before the first change; saveRound
		 * compares it with tabInfos entries to find the active list tab.
		 */
		TabInfo currentTab;

		static final class TabInfo {
			private final String tag;
			private final Class<?> contentClass;
			private final Bundle arguments;
			private Fragment fragment;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				contentClass = _class;
				arguments = _args;
			}
		}

		/**
		 * TabHost needs content for each tab, so every tab gets an empty zero-size view while the
		 * real content lives in fragments in the container.
		 */
		static class EmptyTabContentFactory implements TabHost.TabContentFactory {
			private final Context context;

			public EmptyTabContentFactory(Context context) {
				this.context = context;
			}

			@Override
			public View createTabContent(String s) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabManager(Activity activity, TabHost tabHost, int containerId) {
			this.activity = activity;
			this.tabHost = tabHost;
			this.containerId = containerId;
			this.tabHost.setOnTabChangedListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new EmptyTabContentFactory(activity));

			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, clss, args);
			// A fragment with this tag may already exist when the activity is recreated; it is
			// detached so that only the selected tab's fragment is shown once onTabChanged runs.
			info.fragment = activity.getFragmentManager().findFragmentByTag(tag);
			if (info.fragment != null && !info.fragment.isDetached()) {
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				ft.detach(info.fragment);
				ft.commit();
			}

			tabInfos.put(tag, info);
			tabHost.addTab(tabSpec);
		}

		@Override
		public void onTabChanged(String tabId) {
			TabInfo newTab = this.tabInfos.get(tabId);
			// Reselecting the current tab does nothing.
			if (currentTab != newTab) {
				FragmentTransaction ft = this.activity.getFragmentManager().beginTransaction();

				if (currentTab != null && currentTab.fragment != null) {
					ft.detach(currentTab.fragment);
				}

				if (newTab != null) {
					// On first selection the fragment class is instantiated with the tab's
					// arguments and added under the tab's tag, which later lookups by tag depend
					// on.
					if (newTab.fragment == null) {
						newTab.fragment = Fragment.instantiate(activity, newTab.contentClass.getName(),
								newTab.arguments);
						ft.add(containerId, newTab.fragment, newTab.tag);
					} else {
						ft.attach(newTab.fragment);
					}
				}

				currentTab = newTab;
				ft.commit();
				// Running the transaction now makes the new fragment findable by tag, which the
				// population code below needs at once.
				activity.getFragmentManager().executePendingTransactions();

				if (currentRound != null) {
					if (newTab.tag.equals("summary")) {
						StatsFragment statsTab = (StatsFragment) activity.getFragmentManager()
								.findFragmentByTag("summary");
						statsTab.updateStats(currentRound);
					} else if (newTab.tag.equals("distribution_list")) {
						DepartureListFragment distributionListTab = (DepartureListFragment) activity
								.getFragmentManager().findFragmentByTag("distribution_list");
						distributionListTab.loadItineraries(currentRound);
					} else {
						// For the list tabs, make sure they're populated as well
						// TODO Give each list tab an incremental id instead of relying on index
						int i = 0;
						// The start index passed to loadTrip is the number of tracks in all
						// earlier routes: with routes of 3 and 2 tracks, tab "0" starts at 0 and
						// tab "1" starts at 3.
						for (String id : tabIds) {
							if (newTab.tag.equals(id)) {
								TripEditorFragment listTab = (TripEditorFragment) activity.getFragmentManager()
										.findFragmentByTag(id);
								listTab.loadTrip(currentRound.getRoutes().get(Integer.valueOf(id)), i, -1, true);
							}
							i += currentRound.getRoutes().get(Integer.valueOf(id)).getTracks().size();
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the round has a temporary save from today; the date is the part of the file
	 * name between the first underscore and .crltmp, compared with the current compact date. An
	 * older file is deleted and its name cleared, so it is never offered for resuming.
	 */
	private boolean hasSavedRound() {
		if (currentRound.getTempFileName() != null) {
			if (DateUtils.getCurrentDateCompact(PlaySummaryActivity.this)
					.equals(currentRound.getTempFileName().substring(
							currentRound.getTempFileName().indexOf("_") + 1,
							currentRound.getTempFileName().indexOf(".crltmp")))) {
				return true;
			} else {
				// Delete outdated temporary data
				(new File(getFilesDir(), currentRound.getTempFileName())).delete();
				currentRound.setTempFileName(null);
			}
		}
		return false;
	}

	private boolean hasUnsavedChanges() {
		// Check if any of the list tabs have been modified
		boolean dirty = false;
		// Every route list tab whose fragment exists is checked; tabs never opened have no
		// fragment and count as unchanged.
		for (String id : tabIds) {
			TripEditorFragment listTab = (TripEditorFragment) getFragmentManager().findFragmentByTag(id);
			if (listTab != null && listTab.isDirty()) {
				dirty = true;
			}
		}
		return dirty;
	}

	private void startRound() {
		Intent roundIntent = new Intent(PlaySummaryActivity.this, RoundActivity.class);
		// The round travels as a parcelable extra, and finish() removes this screen so going back
		// from RoundActivity does not return here.
		roundIntent.putExtra("ROUND_KEY", currentRound);
		startActivity(roundIntent);
		finish();
	}

	private void saveRound() {
		// Rebuild the active list tab's segments, in case its contents have been edited
		for (String id : tabIds) {
			// Matching is by TabInfo identity, so when the summary or distribution tab is showing,
			// no list tab is rebuilt.
			if (tabManager.currentTab == tabManager.tabInfos.get(id)) {
				TripEditorFragment activeIti = (TripEditorFragment) getFragmentManager().findFragmentByTag(id);
				activeIti.rebuildSegments();
			}
		}
		// Completion arrives in onRoundExited, which reads finishAfterSave to choose between
		// closing and starting the round.
		new ExitRoundTask(this, null, currentRound, PlaySummaryActivity.this).execute();
	}

	private void promptResumeRound() {
		if (hasSavedRound()) {
			// Ask user if previously saved round should be resumed
			AlertDialog.Builder alert = new AlertDialog.Builder(PlaySummaryActivity.this);
			alert.setPositiveButton(R.string.resume_round_choice, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					startRound();
				}
			});
			// Restarting deletes the temporary save and clears its name on the round before the
			// round is passed to RoundActivity.
			alert.setNegativeButton(R.string.restart_round_choice, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Delete temporary file
					(new File(getFilesDir(), currentRound.getTempFileName())).delete();
					currentRound.setTempFileName(null);
					startRound();
				}
			});
			alert.setTitle(R.string.resume_round_title);
			alert.setMessage(getString(R.string.resume_round_msg));
			alert.show();
		} else {
			startRound();
		}
	}

	@Override
	public void onRoundExited() {
		// Only the back-press save sets this; a save from the confirm menu falls through to
		// starting the round.
		if (finishAfterSave) {
			finish();
		} else {
			if (currentRound != null) {
				SessionStore.setSession(this, 2);
				promptResumeRound();
			}
		}
	}

	// Called once the round and its routes have been loaded
	@Override
	public void onRoundLoaded(Round round) {
		// Only the visible tab is refreshed here; the other tabs are populated by TabManager when
		// they are selected.
		currentRound = round;

		// Refresh summary tab
		if (tabHost.getCurrentTabTag().equals("summary")) {
			StatsFragment statsTab = (StatsFragment) getFragmentManager().findFragmentByTag("summary");
			statsTab.updateStats(currentRound);
			if (confirmMenuItem != null) {
				// Confirm stays visible only when the summary reports clients to serve.
				confirmMenuItem.setVisible(statsTab.getHasClientsToServe());
			}
		} else if (tabHost.getCurrentTabTag().equals("distribution_list")) {
			// Refresh distribution list tab
			DepartureListFragment distributionListTab = (DepartureListFragment) getFragmentManager()
					.findFragmentByTag("distribution_list");
			distributionListTab.loadItineraries(currentRound);
		} else {
			// Refresh the currently active list tab
			int i = 0;
			// Same track offset as in TabManager: each route adds its track count, so a tab's
			// index counts all tracks before its route.
			for (String id : tabIds) {
				if (tabHost.getCurrentTabTag().equals(id)) {
					TripEditorFragment listTab = (TripEditorFragment) getFragmentManager().findFragmentByTag(id);
					listTab.loadTrip(currentRound.getRoutes().get(Integer.valueOf(id)), i, -1, true);
				}
				i += currentRound.getRoutes().get(Integer.valueOf(id)).getTracks().size();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With no edits, back closes at once; with edits, Yes saves and then closes through
		// onRoundExited, and No discards the edits.
		if (hasUnsavedChanges()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(PlaySummaryActivity.this);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finishAfterSave = true;
					saveRound();
				}
			});
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			alert.setTitle(R.string.exit_save_confirm_title);
			alert.setMessage(getString(R.string.exit_save_confirm_msg));
			alert.show();
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_main);

		role = HabilitationPrefs.getHabilitation(PlaySummaryActivity.this);

		Round loadedRound = getIntent().getExtras().getParcelable("ROUND_KEY");
		// The intent must carry the round under ROUND_KEY; its name goes into the title before
		// loading finishes.
		setTitle(getString(R.string.title_activity_play_summary, loadedRound.getName()));

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		// Cleared before tabs are added, so tab changes fired before loading completes skip
		// population instead of using a round left by an earlier instance.
		PlaySummaryActivity.currentRound = null;
		tabManager = new TabManager(PlaySummaryActivity.this, tabHost, R.id.realtabcontent);
		tabManager.addTab(tabHost.newTabSpec("summary").setIndicator(getResources().getString(R.string.summary_tab)),
				StatsFragment.class, null);
		tabManager
				.addTab(tabHost.newTabSpec("distribution_list").setIndicator(getString(R.string.distribution_list_tab)),
						DepartureListFragment.class, null);

		tabIds = new ArrayList<>();
		if (!role.equals("PORTEUR")) {
			// Create a list tab for every planned route
			for (int i = 0; i < loadedRound.getRoutes().size(); i++) {
				// The tag is the route index, parsed back with Integer.valueOf to fetch the route.
				tabIds.add("" + i);

				// Get route name if exists, or use a default name if not
				String tabName = loadedRound.getRoutes().get(i).getName();
				// Unnamed routes get the list tab label plus a one-based number; for example, the
				// third route is labelled with the label followed by 3.
				if (tabName.length() == 0) {
					tabName = getString(R.string.list_tab) + " " + (i + 1);
				}

				tabManager.addTab(tabHost.newTabSpec(tabIds.get(tabIds.size() - 1)).setIndicator(tabName),
						TripEditorFragment.class, null);
			}
		}

		if (savedInstanceState != null) {
			// Reselects the tab stored in onSaveInstanceState.
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		SessionStore.setSession(PlaySummaryActivity.this, 4);
		// Loading runs asynchronously and reports back through onRoundLoaded.
		new RoundLoadTask(PlaySummaryActivity.this, loadedRound, PlaySummaryActivity.this).execute();

		// Lock device's current orientation
		ScreenOrientation.lockToCurrentOrientation(this);

		// Customize action bar
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.control_client_menu, menu);
		confirmMenuItem = menu.findItem(R.id.confirm_menu);
		// Before loading ends there is no round, so confirm keeps the visibility defined in the
		// menu.
		if (currentRound != null) {
			if (tabHost.getCurrentTabTag().equals("summary")) {
				StatsFragment summaryTab = (StatsFragment) getFragmentManager().findFragmentByTag("summary");
				confirmMenuItem.setVisible(summaryTab.getHasClientsToServe());
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.confirm_menu:
				if (LocationUtils.isGpsEnabled(this)) {
					// Start the round directly, or save it first
					if (role.equals("PORTEUR")) {
						// PORTEUR starts the round without saving; other roles save first and
						// start the round from onRoundExited.
						SessionStore.setSession(PlaySummaryActivity.this, 3);
						promptResumeRound();
					} else {
						saveRound();
					}
				} else {
					// Notify user that GPS must be activated first
					LocationUtils.showGpsDisabledDialog(this);
				}
				return true;

			case android.R.id.home:
				onBackPressed();
				return true;
		}
		// Items not handled above are also reported as consumed.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the selected tab tag so onCreate can reselect it.
		outState.putString("tab", tabHost.getCurrentTabTag());
	}
}
