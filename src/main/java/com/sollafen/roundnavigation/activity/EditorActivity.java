/*
 * Edits one round in tabs: an optional map tab (only when the round has tracks), one list tab per
 * route tagged with the route's index as a string, and a stats tab. TabController shows one
 * fragment at a time in a single container, then pushes the static round and selectedPosition into
 * whichever fragment just appeared and sets which menu items show. The round arrives through
 * RoundLoadTask, so until onRoundLoaded runs, tab changes only swap fragments. Track editing and
 * delivery-point moving run as separate activities (request codes 0 and 1); the fragment is
 * detached before launch and reattached in onActivityResult. Leaving checks every fragment for
 * changes and ends through ExitRoundTask, which gets the round after a "yes" answer and null
 * otherwise.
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
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TabHost;

import app.delivery.EditorMapFragment;
import app.delivery.StatsEditorFragment;
import app.delivery.TripEditorFragment;
import app.delivery2.DeliveryStop;
import app.delivery2.RouteBuilder;
import app.sync.ExitRoundTask;
import app.sync.RoundLoadTask;
import app.track.TrackSerializer;
import app.util.DialogHelper;
import app.util.ScreenOrientation;

import map.MapController;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Route;
import model.Round;

public class EditorActivity extends Activity implements RoundLoadTask.RoundLoadListener, ExitRoundTask.ExitCallback {

    /**
     * Static so the static TabController can read it. It stays null from onCreate until
     * RoundLoadTask calls onRoundLoaded, and every fragment update is skipped while it is null.
     */
    public static Round round;
    /**
     * Selection passed to each fragment on load. onCreate sets it to -1, the map path of
     * onRoundLoaded resets it to 0, and setSelectedPosition changes it.
     */
    public static int selectedPosition;

    /**
     * Tags of the list tabs, "0", "1", …; each is turned back into an index of round.getRoutes()
     * with Integer.valueOf, so the order must match the routes.
     */
    public static List<String> tabTags;

    /**
     * Static so TabController can toggle them; onCreateOptionsMenu sets them, and onTabChanged
     * uses them once round is loaded, so the menu must exist by then.
     */
    private static MenuItem editTrackMenuItem;
    private static MenuItem moveDeliveryPointMenuItem;
    private static MenuItem searchMenuItem;

    private TabHost tabHost;
    private TabController tabController;

    /**
     * Keeps one fragment per tab tag in the container. A fragment is created on first selection,
     * then only detached and reattached, so its state survives tab switches. After each switch it
     * feeds the new fragment from the activity's static fields.
     */
    public static class TabController implements TabHost.OnTabChangeListener {
        private final Activity activity;
        private final TabHost tabHost;
        private final int containerId;

        private final HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();

        /**
         * Package-visible so onBackPressed can compare it by identity with entries of tabInfos to
         * find the visible tab.
         */
        TabInfo currentTab;

        public TabController(Activity activity, TabHost tabHost, int containerId) {
            this.activity = activity;
            this.tabHost = tabHost;
            this.containerId = containerId;
            this.tabHost.setOnTabChangedListener(this);
        }

        /**
         * Fragment class and arguments for one tab, plus the fragment instance once it is created
         * or found in the FragmentManager.
         */
        final static class TabInfo {
            private final String      tag;
            private final Class<?>    fragmentClass;
            private final Bundle      arguments;

            private Fragment fragment;

            TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
                this.tag            = tag;
                this.fragmentClass  = fragmentClass;
                this.arguments      = args;
            }
        }

        /**
         * TabHost needs content for every tab; the real content lives in the shared container, so
         * each tab gets an empty zero-size view.
         */
        static class EmptyTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public EmptyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View view = new View(context);

                view.setMinimumWidth(0);
                view.setMinimumHeight(0);

                return view;
            }

        }

        /**
         * Registers a tab without showing its fragment; fragments are only added or attached in
         * onTabChanged.
         */
        public void addTab(TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
            spec.setContent(new EmptyTabContentFactory(activity));

            String tag = spec.getTag();

            TabInfo info = new TabInfo(tag, fragmentClass, args);
            // A fragment already held under this tag, as after the activity is recreated, is
            // reused and detached, so only the selected tab's fragment stays visible.
            info.fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }

            tabInfos.put(tag, info);
            tabHost.addTab(spec);
        }

        @Override
        public void onTabChanged(String tabId) {
            // Null for a tag that was never added through addTab.
            TabInfo newTab = tabInfos.get(tabId);

            // Reselecting the visible tab does nothing.
            if (currentTab != newTab) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                if (currentTab != null && currentTab.fragment != null) {
                    ft.detach(currentTab.fragment);
                }

                if (newTab != null) {
                    if (newTab.fragment == null) {
                        // Created only on first selection with the stored arguments; later
                        // selections reattach the same instance.
                        newTab.fragment = Fragment.instantiate(activity, newTab.fragmentClass.getName(), newTab.arguments);
                        ft.add(containerId, newTab.fragment, newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }
                }

                currentTab = newTab;
                ft.commit();
                // Runs the transaction now so that the fragment found by tag below is already
                // added and attached when setRoute, refreshCounts or loadTrip reach it.
                activity.getFragmentManager().executePendingTransactions();

                // Before the round loads, only fragments swap; onRoundLoaded later feeds the tab
                // shown at that time. This block reads newTab.tag, so it needs a known tag.
                if (round != null) {
                    searchMenuItem.collapseActionView();
                    // Search shows only on list tabs. The move item is hidden first and shown
                    // again below only for a list whose route has a track file.
                    searchMenuItem.setVisible(!newTab.tag.equals("map") && !newTab.tag.equals("stats"));
                    moveDeliveryPointMenuItem.setVisible(false);
                    editTrackMenuItem.setVisible(newTab.tag.equals("map"));

                    if (newTab.tag.equals("map")) {
                        EditorMapFragment mapFrag = (EditorMapFragment)activity.getFragmentManager().findFragmentByTag("map");
                        mapFrag.setRoute(round, selectedPosition);
                    } else  if (newTab.tag.equals("stats")) {
                        StatsEditorFragment statsFrag = (StatsEditorFragment)activity.getFragmentManager().findFragmentByTag("stats");
                        statsFrag.refreshCounts(round);
                    } else {
                        // running index of the first delivery point of each list
                        int i = 0;

                        // The sum runs over all lists in order but is read before the matched
                        // list's own count is added. Example: routes with 3, 5 and 2 tracks give i
                        // = 0 for tag "0", 3 for "1" and 8 for "2".
                        for (String tag : tabTags) {
                            if (newTab.tag.equals(tag)) {
                                TripEditorFragment listFrag = (TripEditorFragment)activity.getFragmentManager().findFragmentByTag(tag);
                                listFrag.loadTrip(round.getRoutes().get(Integer.valueOf(tag)), i, selectedPosition, false);
                                moveDeliveryPointMenuItem.setVisible(round.getRoutes().get(Integer.valueOf(tag)).getTrackFile() != null);
                            }

                            i += round.getRoutes().get(Integer.valueOf(tag)).getTracks().size();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null when the round has no tracks, because then no map tab exists; the result goes straight
     * to ExitRoundTask.
     */
    private MapController getMapController() {
        EditorMapFragment mapFrag = (EditorMapFragment)getFragmentManager().findFragmentByTag("map");
        return mapFrag != null ? mapFrag.getMapController() : null;
    }

    /**
     * Checks every fragment, not just the visible one. A tab never selected has no fragment and
     * counts as unchanged. The loop does not stop early, but the result is the same.
     */
    private boolean hasUnsavedChanges() {
        boolean ret = false;

        for (String tag : tabTags) {
            TripEditorFragment listFrag = (TripEditorFragment)getFragmentManager().findFragmentByTag(tag);
            if (listFrag != null && listFrag.isDirty()) {
                ret = true;
            }
        }

        EditorMapFragment mapFrag = (EditorMapFragment)getFragmentManager().findFragmentByTag("map");
        if (mapFrag != null && mapFrag.isChanged()) {
            ret = true;
        }

        StatsEditorFragment statsFrag = (StatsEditorFragment)getFragmentManager().findFragmentByTag("stats");
        if (statsFrag != null && statsFrag.isDirty()) {
            ret = true;
        }

        return ret;
    }

    /**
     * True only when the visible tab is one of the route lists.
     */
    private boolean isListTabSelected() {
        boolean ret = false;

        for (String tag : tabTags) {
            if (tabHost.getCurrentTabTag().equals(tag)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Only the visible list fragment gets the query; other lists keep their content.
     */
    private void filterTabs(String query) {
        for (String tag : tabTags) {
            if (tabHost.getCurrentTabTag().equals(tag)) {
                TripEditorFragment frag = (TripEditorFragment)getFragmentManager().findFragmentByTag(tag);
                frag.search(query);
            }
        }
    }

    /**
     * Ignored on any tab but the map, and before the menu exists.
     */
    public void setEditTrackVisible(boolean visible) {
        if (tabHost.getCurrentTabTag().equals("map") && editTrackMenuItem != null) {
            editTrackMenuItem.setVisible(visible);
        }
    }

    @Override
    public void onRoundLoaded(Round loadedRound) {
        round = loadedRound;

        if (tabHost.getCurrentTabTag().equals("map")) {
            // On the map tab the selection restarts at the first position.
            selectedPosition = 0;
            EditorMapFragment mapFrag = (EditorMapFragment)getFragmentManager().findFragmentByTag("map");
            mapFrag.setRoute(round, selectedPosition);
        } else if (tabHost.getCurrentTabTag().equals("stats")) {
            StatsEditorFragment statsFrag = (StatsEditorFragment)getFragmentManager().findFragmentByTag("stats");
            statsFrag.refreshCounts(round);
        } else {
            // Same running offset as in onTabChanged: the number of tracks in all lists before the
            // selected one.
            int i = 0;

            for (String tag : tabTags) {
                if (tabHost.getCurrentTabTag().equals(tag)) {
                    TripEditorFragment listFrag = (TripEditorFragment)getFragmentManager().findFragmentByTag(tag);
                    listFrag.loadTrip(round.getRoutes().get(Integer.valueOf(tag)), i, selectedPosition, false);
                }

                i += round.getRoutes().get(Integer.valueOf(tag)).getTracks().size();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the track editor started by the edit_track item.
        if (requestCode == 0) {
            // The static round is null here if it did not survive while the other activity ran,
            // for example after the process was recreated. The user is told and the editor closes.
            if (round == null) {
                DialogHelper.showDialog(this, R.string.memory_issue_title, R.string.memory_issue_msg,
                         new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                });
            } else {
                EditorMapFragment mapFrag = (EditorMapFragment)getFragmentManager().findFragmentByTag("map");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The map fragment was detached before the track editor started; it is reattached
                // and the transaction run before setRoute needs it.
                ft.attach(mapFrag);
                ft.commit();

                getFragmentManager().executePendingTransactions();

                mapFrag.setRoute(round, selectedPosition);

                // On cancel the map only reloads the round; on OK the edited track replaces the
                // current locations. A null or empty list leaves the track unchanged.
                if (resultCode == RESULT_OK) {
                    byte[] tracksData = (byte[])data.getExtras().getSerializable("TRACK_DATA_KEY");
                    List<Location> locations = new TrackSerializer().readLocations(tracksData);

                    if (locations != null && locations.size() > 0) {
                        mapFrag.replaceTrackLocations(locations);
                    }
                }
            }
        } else if (requestCode == 1) {
            if (round == null) {
                DialogHelper.showDialog(this, R.string.memory_issue_title, R.string.memory_issue_msg,
                         new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                });
            } else {
                int i = 0;

                for (String tag : tabTags) {
                    if (tabHost.getCurrentTabTag().equals(tag)) {
                        TripEditorFragment listFrag = (TripEditorFragment)getFragmentManager().findFragmentByTag(tag);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // The list fragment was detached before the moving activity started, so it
                        // is reattached for both outcomes.
                        ft.attach(listFrag);
                        ft.commit();

                        getFragmentManager().executePendingTransactions();

                        if (resultCode == RESULT_OK) {
                            Parcelable[] dataSegments = data.getExtras().getParcelableArray("DATA_DELIVERY_POINT_KEY");

                            // A Parcelable[] cannot be cast to DeliveryStop[] as a whole, so each
                            // element is cast into a new array of the same length.
                            DeliveryStop[] segments = new DeliveryStop[dataSegments.length];

                            int j = 0;
                            for (Parcelable p : dataSegments) {
                                segments[j++] = (DeliveryStop)p;
                            }

                            RouteBuilder builder = new RouteBuilder(round.getRoutes().get(Integer.valueOf(tag)).getTracks());

                            // The builder rebuilds from the returned segments only when hasGaps
                            // reports true, and only then is the list told of the change through
                            // onNoteChanged.
                            if (builder.hasGaps(segments)) {
                                builder.rebuild(segments);
                                listFrag.onNoteChanged();
                            }
                        }

                        // Reloaded whether the user confirmed or cancelled, so the reattached list
                        // shows current data.
                        listFrag.loadTrip(round.getRoutes().get(Integer.valueOf(tag)), i, selectedPosition, false);
                    }

                    i += round.getRoutes().get(Integer.valueOf(tag)).getTracks().size();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no changes, the exit task gets null and no dialog is shown.
        if (hasUnsavedChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On "yes", the visible tab first applies its pending edits: the map
                            // clears its route, and a list rebuilds its segments. Then the exit
                            // task gets the round.
                            if (tabController.currentTab == tabController.tabInfos.get("map")) {
                                EditorMapFragment mapFrag = (EditorMapFragment)getFragmentManager().findFragmentByTag("map");
                                mapFrag.clearRoute();
                            } else {
                                for (String tag : tabTags) {
                                    if (tabController.currentTab == tabController.tabInfos.get(tag)) {
                                        TripEditorFragment listFrag = (TripEditorFragment)getFragmentManager().findFragmentByTag(tag);
                                        listFrag.rebuildSegments();
                                    }
                                }
                            }

                            new ExitRoundTask(EditorActivity.this, getMapController(), round, EditorActivity.this).execute();
                        }
                    }
            );

            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ExitRoundTask(EditorActivity.this, getMapController(), null, EditorActivity.this).execute();
                        }
                    }
            );

            builder.setTitle(R.string.exit_save_confirm_title);

            // Collects the names of routes that have a track file but are not recorded, each
            // quoted and space-separated, e.g. "North" "South". If there are any, an extra line
            // with those names is added to the confirmation message.
            String deletedTracks = "";
            for (Route route : round.getRoutes()) {
                if (!route.isRecorded() && route.getTrackFile() != null) {
                    if (deletedTracks.length() > 0) {
                        deletedTracks += " ";
                    }

                    deletedTracks += "\"" + route.getName() + "\"";
                }
            }

            String msg = getString(R.string.exit_save_confirm_msg);
            if (deletedTracks.length() > 0) {
                msg += "\n" + getString(R.string.exit_editor_delete_track_msg, deletedTracks);
            }

            builder.setMessage(msg);
            builder.show();
        } else {
            new ExitRoundTask(this, getMapController(), null, this).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabs_main);

        // Required extra; the round read here is used only for the title and the tab layout until
        // RoundLoadTask hands a round back.
        Round loadedRound = getIntent().getExtras().getParcelable("ROUND_KEY");

        setTitle(loadedRound.getName());

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The statics outlive any one activity, so they are reset here before a new round loads.
        round = null;
        selectedPosition = -1;

        tabController = new TabController(this, tabHost, R.id.realtabcontent);

        // add map tab
        if (loadedRound.hasTracks()) {
            tabController.addTab(tabHost.newTabSpec("map").setIndicator(getString(R.string.map_tab)), EditorMapFragment.class, null);
        }

        // Rebuilt on each creation, in the same order as the routes, so index i has tag "i".
        tabTags = new ArrayList<>();

        // add tab for each list
        for (int i = 0; i < loadedRound.getRoutes().size(); ++i) {
            tabTags.add("" + i);
            String label = loadedRound.getRoutes().get(i).getName();
            // A route with an empty name gets the list label and a 1-based number, e.g. the third
            // route becomes "<label> 3".
            if (label.length() == 0) {
                label = getString(R.string.list_tab) + " " + (i + 1);
            }

            tabController.addTab(tabHost.newTabSpec(tabTags.get(tabTags.size() - 1)).setIndicator(label), TripEditorFragment.class, null);
        }

        // add stats tab
        tabController.addTab(tabHost.newTabSpec("stats").setIndicator(getString(R.string.stats_tab)), StatsEditorFragment.class, null);

        // Brings back the tab saved under "tab" in onSaveInstanceState.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        // pass the loaded round to our currently selected tab
        new RoundLoadTask(this, loadedRound, this).execute();

        // Keeps the screen in its current orientation while the editor is open.
        ScreenOrientation.lockToCurrentOrientation(this);

        ActionBar actionBar = getActionBar();

        // Shows the up arrow; tapping it arrives as android.R.id.home and goes through
        // onBackPressed.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor_menu, menu);

        searchMenuItem = menu.findItem(R.id.search);
        // Search shows only on list tabs.
        searchMenuItem.setVisible(isListTabSelected());

        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        filterTabs(query);
                        // Searching happens on submit only; returning false keeps the SearchView's
                        // default handling.
                        searchMenuItem.collapseActionView();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                }
        );

        // get the menu items
        editTrackMenuItem = menu.findItem(R.id.edit_track);
        editTrackMenuItem.setVisible(false);

        moveDeliveryPointMenuItem = menu.findItem(R.id.move_delivery_point);
        moveDeliveryPointMenuItem.setVisible(false);

        // When the menu is rebuilt with the map showing and the round loaded, track editing is
        // offered only for more than one location.
        if (round != null && tabHost.getCurrentTabTag().equals("map")) {
            EditorMapFragment mapFrag = (EditorMapFragment)getFragmentManager().findFragmentByTag("map");

            editTrackMenuItem.setVisible(mapFrag.getCurrentLocations().size() > 1);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();

            return true;
        case R.id.edit_track:
            EditorMapFragment mapFrag = (EditorMapFragment)getFragmentManager().findFragmentByTag("map");

            // Needs at least two locations. The map fragment is detached while the track editor
            // runs and is reattached under request code 0.
            if (mapFrag.getCurrentLocations().size() > 1) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.detach(mapFrag);
                ft.commit();

                getFragmentManager().executePendingTransactions();

                TrackSerializer serializer = new TrackSerializer();
                Intent intent = new Intent(this, TrackEditorActivity.class);
                intent.putExtra("ORIGINAL_LOCATIONS_KEY", serializer.writeLocations(mapFrag.getCurrentLocations()));

                // Flags for the two ends of the shown track, read from the map fragment.
                intent.putExtra("START_DELIVERY_POINT", mapFrag.isPreviousDelivered());
                intent.putExtra("STOP_DELIVERY_POINT", mapFrag.isCurrentDelivery());

                startActivityForResult(intent, 0);
            }

            return true;
        case R.id.move_delivery_point:
            // Only the visible list matches. Its segments are rebuilt before the route's tracks
            // are read into the builder. The list's selected position becomes a segment index for
            // the moving activity, which returns under request code 1.
            for (String tag : tabTags) {
                if (tabHost.getCurrentTabTag().equals(tag)) {
                    final TripEditorFragment listFrag = (TripEditorFragment)getFragmentManager().findFragmentByTag(tag);
                    listFrag.rebuildSegments();

                    RouteBuilder builder = new RouteBuilder(round.getRoutes().get(Integer.valueOf(tag)).getTracks());
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.detach(listFrag);
                    ft.commit();

                    getFragmentManager().executePendingTransactions();

                    Intent intent = new Intent(this, DeliveryPointMovingActivity.class);
                    intent.putExtra("DATA_DELIVERY_POINT_KEY", builder.toSegments());
                    intent.putExtra("SELECTED_INDEX_KEY", builder.segmentIndexOf(listFrag.getSelectedPosition()));
                    startActivityForResult(intent, 1);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate to reselect the same tab.
        savedInstanceState.putString("tab", tabHost.getCurrentTabTag());
    }

    @Override
    public void onRoundExited() {
        finish();
    }

    /**
     * Called by the stats tab after it removed tracks: the positions after them have shifted, so
     * the selection goes back to the given first position.
     */
    public void onTracksRemoved(int firstPosition) {
        setSelectedPosition(firstPosition);
    }

    public void setSelectedPosition(int position) {
        // Takes effect on the next tab switch or load, which passes it to the fragment.
        selectedPosition = position;
    }
}
