/*
 * Lets the user step through and edit the tracks of a Round on a map, keeping one selected track
 * identified by currentIndex, a position counted over all tracks of all routes in order.
 * Navigation buttons, map scrolls and taps change currentIndex, after which updateControls
 * recolours the tracks and sets the buttons, and the MapController is restarted or refitted. Taps
 * and the popup menu open track, delivery point, removal and split dialogs, which report back
 * through the listener interfaces, mainly via refresh. replaceTrackLocations swaps the selected
 * track's geometry and links its neighbours to it, and changed records that an edit happened.
 * setRoute must run after onActivityCreated, since it uses the overlays and controller built
 * there.
 */
package app.delivery;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ZoomControls;

import com.sollafen.maplibrary.mapview.CompassView;
import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.maplibrary.mapview.RulerView;
import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.activity.EditorActivity;

import app.ui.IlotAssignmentOverlay;
import app.ui.RouteOverlay;

import app.util.LocationGeometry;

import editor.dialog.DeliveryPointDialog;
import editor.dialog.RemoveDialog;
import editor.dialog.SplitDialog;
import editor.dialog.TrackDialog;

import map.MapController;
import map.MapState;

import java.util.ArrayList;
import java.util.List;

import model.Round;
import model.Route;
import model.Track;

public class EditorMapFragment extends Fragment
        implements TrackDialog.TrackListener, DeliveryPointDialog.DialogListener, MapController.MapGestureListener,
        MapController.RecenterListener, RemoveDialog.RemoveListener, SplitDialog.SplitListener, IlotAssignmentOverlay.ChangeListener {
    private Round round;
    private MapController mapController;
    private RouteOverlay routeOverlay;
    private IlotAssignmentOverlay markerOverlay;
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * Global index of the selected track, counting tracks route by route in round order; the index
     * inside a route is found by subtracting round.getRouteOffset(currentIndex).
     */
    private int currentIndex;
    /**
     * Map state captured in onDestroyView and reapplied by setRoute when the selected index has
     * not changed.
     */
    private MapState savedState;
    /**
     * Set to true by every geometry replacement and dialog refresh; nothing in this class sets it
     * back to false.
     */
    private boolean changed;

    /**
     * Opens the delivery point editor for the selected track, turning currentIndex into an index
     * inside route by subtracting the route offset routeIndex, and passes how many unfinished
     * tracks lead up to it.
     */
    private void addDeliveryPoint(Route route, int routeIndex) {
        DeliveryPointDialog deliveryPointDialog = new DeliveryPointDialog(getActivity(), this);
        int routeTrackIndex = currentIndex - routeIndex;
        int pendingTracksCount = countPendingTracks(route, routeTrackIndex);
        deliveryPointDialog.showEditDialog(route.getTracks().get(routeTrackIndex), pendingTracksCount, route.getName());
    }

    /**
     * Asks for confirmation to remove the delivery point of the selected track, given by its index
     * inside the route.
     */
    private void deleteDeliveryPoint(Route route, int routeIndex) {
        new RemoveDialog(getActivity(), this).showRemoveDialog(route.getTracks(), currentIndex - routeIndex);
    }

    /**
     * Passes the selected track together with the track just before it in the same route, or null
     * when the selected track is the route's first, so a route's first track never gets a track of
     * the preceding route as its predecessor.
     */
    private void addTrackPoint(Route route, int routeIndex) {
        int routeTrackIndex = currentIndex - routeIndex;
        int routeTrackIndexMinusOne = routeTrackIndex - 1;
        Track previousTrack = routeTrackIndexMinusOne >= 0 ? route.getTracks().get(routeTrackIndexMinusOne) : null;
        int pendingTracksCount = countPendingTracks(route, routeTrackIndex);
        new TrackDialog(getActivity(), this)
                .showTrackDialog(previousTrack, route.getTracks().get(routeTrackIndex), pendingTracksCount, route.getName());
    }

    /**
     * Recomputes track display types and button states from currentIndex; it has to run after
     * every change of the selection.
     */
    private void updateControls() {
        int currentCount = 0;

        boolean trackEditable = true;
        for (Route route : round.getRoutes()) {
            for (Track track : route.getTracks()) {
                // state 4 marks the current track, state 1 all the others
                if (currentCount < currentIndex) {

                    track.setType(1);
                } else if (currentCount == currentIndex) {
                    track.setType(4);
                    // Track editing is hidden in the activity while the selected track has fewer
                    // than two points.
                    if (track.getLocations().size() < 2) {
                        trackEditable = false;
                    }

                } else if (currentCount > currentIndex) {
                    track.setType(1);
                }
                // After both loops currentCount equals the number of tracks in the round, which
                // bounds the next button below.
                currentCount++;
            }
        }

        // A finished first track is skipped by navigation, so going back is only offered from
        // index 2 upwards.
        if (isFirstTrackDone()) {
            previousButton.setEnabled(currentIndex > 1);
        } else {
            previousButton.setEnabled(currentIndex > 0);
        }
        // A finished last track shortens the forward range in the same way: with 5 tracks and the
        // last one done, next stays enabled up to index 2, otherwise up to index 3.
        nextButton.setEnabled(round.getTrack(currentCount - 1).isDone() ? currentIndex < currentCount - 2 : currentIndex < currentCount - 1);
        ((EditorActivity) getActivity()).setEditTrackVisible(trackEditable);
    }

    /**
     * Returns the bounding box of every track point, or only of the selected track when allRoute
     * is false; left and right hold longitudes, top and bottom the minimum and maximum latitudes.
     */
    private RectF computeBounds(boolean allRoute) {
        // Starting from an inverted infinite rectangle lets the first point set all four edges;
        // with no points the rectangle stays inverted.
        RectF visibleRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (Route route : round.getRoutes()) {
            for (Track track : route.getTracks()) {
                // Identity comparison: only the very Track object at currentIndex contributes when
                // allRoute is false.
                if (!allRoute && track != round.getTrack(currentIndex)) {
                    continue;
                }
                for (Location location : track.getLocations()) {
                    visibleRect.left = (float) Math.min(location.getLongitude(), visibleRect.left);
                    visibleRect.top = (float) Math.min(location.getLatitude(), visibleRect.top);
                    visibleRect.right = (float) Math.max(location.getLongitude(), visibleRect.right);
                    visibleRect.bottom = (float) Math.max(location.getLatitude(), visibleRect.bottom);
                }
            }
        }
        return visibleRect;
    }

    /**
     * Returns the first track after ref, within the route holding the selection, that has at least
     * one point, or null if none follows; the loop runs to the end but the null check keeps the
     * first match.
     */
    private Track findNextTrack(Track ref) {
        Track next = null;
        boolean found = false;
        for (Track track : round.getRoute(currentIndex).getTracks()) {
            if (found && track.getLocations().size() > 0) {
                if (next == null)
                    next = track;
            }
            if (ref == track)
                found = true;
        }
        return next;
    }


    /**
     * Returns the last track before ref in the selected route that has at least one point, or
     * null; once ref is reached found stays set and later tracks are ignored.
     */
    private Track findPreviousTrack(Track ref) {
        Track previous = null;
        boolean found = false;
        for (Track track : round.getRoute(currentIndex).getTracks()) {
            if (ref == track)
                found = true;
            if (!found && track.getLocations().size() > 0)
                previous = track;
        }
        return previous;
    }

    /**
     * Counts unfinished tracks from the route start up to and including currentTrackIndex, because
     * the flag is raised only after that track is checked. For done flags [true, false, false,
     * false] and index 2 the result is 2.
     */
    private int countPendingTracks(Route route, int currentTrackIndex) {
        int trackCount = 0;
        boolean reachedCurrentTrack = false;
        int trackIndex = 0;
        for (Track track : route.getTracks()) {
            if (!track.isDone() && !reachedCurrentTrack) {
                ++trackCount;
            }
            if (currentTrackIndex == trackIndex) {
                reachedCurrentTrack = true;
            }
            ++trackIndex;
        }
        return trackCount;
    }

    /**
     * Binds a round and selects currentDelivery. A new index zooms to that track alone; an
     * unchanged one fits the whole round and then reapplies any map state saved in onDestroyView.
     * In both branches a finished first track moves the selection from 0 to 1.
     */
    public void setRoute(Round round, int currentDelivery) {

        this.round = round;
        routeOverlay.setRoute(this.round);
        markerOverlay.setPlan(this.round, this);

        if (currentIndex != currentDelivery) {
            this.currentIndex = currentDelivery;
            if (isFirstTrackDone() && currentIndex == 0) {
                ++currentIndex;
            }
            mapController.setVisibleRect(computeBounds(false));

        } else {
            if (isFirstTrackDone() && currentIndex == 0) {
                ++currentIndex;
            }
            mapController.setVisibleRect(computeBounds(true));
            if (savedState != null) {
                mapController.restoreMapState(savedState);
            }
        }
        mapController.setRulerView((RulerView) getActivity().findViewById(R.id.rulerView));

        updateControls();

    }

    /**
     * Replaces the selected track's points with locations, which must hold at least one point.
     * When the old track had points and the new first or last point has moved, the nearest
     * non-empty neighbour in the same route gets segment points so the chain stays joined: the
     * previous track gains them after its end, the next one before its start.
     */
    public void replaceTrackLocations(List<Location> locations) {
        Track track = round.getTrack(currentIndex);

        if (track.getLocations().size() > 0) {

            // A zero distance means the start did not move, so the previous track needs no link.
            if (track.getLocations().get(0).distanceTo(locations.get(0)) != 0) {
                Track prevTrack = findPreviousTrack(track);
                if (prevTrack != null) {
                    List<Location> addedLocations = new ArrayList<>();
                    LocationGeometry.addSegmentPoints(addedLocations, prevTrack.getLocations().get(prevTrack.getLocations().size() - 1), locations.get(0), true);
                    prevTrack.getLocations().addAll(addedLocations);
                }
            }
            if (track.getLocations().get(track.getLocations().size() - 1).distanceTo(locations.get(locations.size() - 1)) != 0) {
                Track nextTrack = findNextTrack(track);
                if (nextTrack != null) {
                    List<Location> addedLocations = new ArrayList<>();
                    LocationGeometry.addSegmentPoints(addedLocations, locations.get(locations.size() - 1), nextTrack.getLocations().get(0), false);
                    // Inserted at position 0 so the link comes before the next track's existing
                    // points.
                    nextTrack.getLocations().addAll(0, addedLocations);
                }
            }
        }
        track.setLocations(locations);

        changed = true;
    }

    /**
     * Listener callback after a dialog edit: if the selected track is now done, the selection
     * moves one track on before the controls and map are refreshed.
     */
    @Override
    public void refresh() {
        if (round.getTrack(currentIndex).isDone()) {
            ++currentIndex;
        }
        updateControls();
        mapController.start();

        changed = true;
    }

    /**
     * Selects the track owning the point nearest the map centre, counting tracks in the same order
     * as currentIndex; Location.distanceTo gives metres, so the selection changes only when that
     * point is under 50 m away. With no points at all bestDistance keeps its start value and
     * nothing changes.
     */
    @Override
    public void onMapScrolled(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        int bestIndex = 0;
        float bestDistance = Integer.MAX_VALUE;
        int index = 0;
        for (Route route : round.getRoutes()) {
            for (Track track : route.getTracks()) {
                for (Location candidate : track.getLocations()) {
                    float distance = candidate.distanceTo(location);
                    if (distance < bestDistance) {
                        bestIndex = index;
                        bestDistance = distance;
                    }
                }
                ++index;
            }
        }
        if (bestDistance < 50) {
            currentIndex = bestIndex;
            updateControls();
            mapController.start();
        }
    }

    /**
     * Handles a tap: first reselects the nearest track as a scroll does, then measures the tap
     * against each segment of the selected track, keeping the start index of the closest segment.
     */
    @Override
    public void onMapTouched(double latitude, double longitude) {

        onMapScrolled(latitude, longitude);

        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);


        Track track = round.getTrack(currentIndex);

        int bestIndex = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < track.getLocations().size() - 1; ++i) {
            double distance = LocationGeometry.distanceToSegment(location, track.getLocations().get(i), track.getLocations().get(i + 1));
            if (distance < bestDistance) {
                bestIndex = i;
                bestDistance = distance;
            }
        }

        // A single-point track has no segments, so the distance to that point is used; an empty
        // track leaves bestDistance at its maximum and the tap is ignored.
        if (track.getLocations().size() == 1) {
            bestDistance = track.getLocations().get(0).distanceTo(location);
        }

        final int selectedMargin = 10;
        if (bestDistance < selectedMargin) {


            Route route = round.getRoute(currentIndex);
            int routeIndex = round.getRouteOffset(currentIndex);


            // Within 12 of the last point of a track with a delivery point, the tap targets that
            // delivery point; within 12 of the first point it targets the track start, except on a
            // route's first track.
            boolean deliveryPoint = track.getLocations().get(track.getLocations().size() - 1).distanceTo(location) < 12 &&
                    track.hasDeliveryPoint();
            boolean firstPoint = track.getLocations().get(0).distanceTo(location) < 12 && currentIndex > routeIndex;

            if (deliveryPoint) {
                // With clients assigned the delivery point is edited; without any it is offered
                // for removal.
                if (track.getGroup().getClients().size() > 0) {
                    addDeliveryPoint(route, routeIndex);
                } else {
                    deleteDeliveryPoint(route, routeIndex);
                }
            } else if (!firstPoint) {
                new SplitDialog(getActivity(), this).showSplitDialog(route.getTracks(), currentIndex - routeIndex, bestIndex, location );
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        routeOverlay = new RouteOverlay(0);
        markerOverlay = new IlotAssignmentOverlay();

        // The map file path comes from the default shared preferences, falling back to the string
        // resource default.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String mapFilePath = sharedPrefs.getString(getString(R.string.pref_map_file_path_key),
                getString(R.string.pref_map_file_path_default));

        mapController = new MapController((MapView) getActivity().findViewById(R.id.mapView),
                (ZoomControls) getActivity().findViewById(R.id.zoomControl),
                (Button) getActivity().findViewById(R.id.backToLocationButton),
                (CompassView) getActivity().findViewById(R.id.compassView),
                null, mapFilePath);
        mapController.setBottomRatio(0.5f);
        mapController.setRecenterListener(this);
        mapController.setGestureListener(this);
        // Both overlays are added once here; setRoute and clearRoute only change the data they
        // show.
        mapController.addOverlay(routeOverlay);
        mapController.addOverlay(markerOverlay);

        ((ImageButton) getActivity().findViewById(R.id.view_btn)).setOnClickListener(new OnClickListener() {

                                                                                         @Override
                                                                                         public void onClick(View v) {

                                                                                             // The menu always acts on the track selected at the
                                                                                             // moment of the click.
                                                                                             PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                                                                                             popupMenu.getMenuInflater().inflate(R.menu.popup_editor_map_menu, popupMenu.getMenu());
                                                                                             popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                                                                 @Override
                                                                                                 public boolean onMenuItemClick(MenuItem item) {

                                                                                                     Route route = round.getRoute(currentIndex);
                                                                                                     int routeIndex = round.getRouteOffset(currentIndex);

                                                                                                     if (item.getItemId() == R.id.popup_track) {
                                                                                                         addTrackPoint(route, routeIndex);
                                                                                                     } else if (item.getItemId() == R.id.popup_deliveryPoint) {
                                                                                                         addDeliveryPoint(route, routeIndex);
                                                                                                     } else if (item.getItemId() == R.id.popup_delete_deliveryPoint) {
                                                                                                         deleteDeliveryPoint(route, routeIndex);
                                                                                                     }
                                                                                                     return true;
                                                                                                 }
                                                                                             });

                                                                                             // Items are pruned per track: without a delivery
                                                                                             // point both delivery items go, and with assigned
                                                                                             // clients the delete item goes, so deletion is only
                                                                                             // offered for a delivery point with no clients.
                                                                                             Track track = round.getTrack(currentIndex);
                                                                                             if (!track.hasDeliveryPoint()) {
                                                                                                 popupMenu.getMenu().removeItem(R.id.popup_deliveryPoint);
                                                                                                 popupMenu.getMenu().removeItem(R.id.popup_delete_deliveryPoint);
                                                                                             }
                                                                                             if (track.getGroup().getClients().size() > 0) {
                                                                                                 popupMenu.getMenu().removeItem(R.id.popup_delete_deliveryPoint);
                                                                                             }

                                                                                             popupMenu.show();
                                                                                         }
                                                                                     }
        );

        nextButton = ((ImageButton) getActivity().findViewById(R.id.next_delivery_button));
        nextButton.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // Moves forward at least one track and then past
                                              // finished tracks, but never beyond the last index,
                                              // so it can stop on a finished last track.
                                              if (currentIndex < round.getStepCount() - 1) {
                                                  ++currentIndex;
                                                  while (currentIndex < round.getStepCount() - 1 && round.getTrack(currentIndex).isDone()) {
                                                      ++currentIndex;
                                                  }
                                                  // The view is refitted to the new track only while
                                                  // mapController.isFollowingLocation() is true.
                                                  if (mapController.isFollowingLocation()) {
                                                      mapController.setVisibleRect(computeBounds(false));
                                                  }
                                                  updateControls();
                                                  mapController.start();

                                              }
                                          }
                                      }
        );
        previousButton = ((ImageButton) getActivity().findViewById(R.id.previous_delivery_button));
        previousButton.setOnClickListener(new OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Same guard as in updateControls; going back,
                                                  // finished tracks are skipped down to index 0 at the
                                                  // lowest.
                                                  boolean previousEnabled = isFirstTrackDone() ? currentIndex > 1 : currentIndex > 0;
                                                  if (previousEnabled) {
                                                      --currentIndex;
                                                      while (currentIndex > 0 && round.getTrack(currentIndex).isDone()) {
                                                          --currentIndex;
                                                      }

                                                      if (mapController.isFollowingLocation()) {
                                                          mapController.setVisibleRect(computeBounds(false));
                                                      }
                                                      updateControls();
                                                      mapController.start();
                                                  }
                                              }
                                          }
        );

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map state is captured before pausing so setRoute can restore it when the view is
        // recreated, and the selection is handed back to the activity.
        savedState = mapController.getMapState();
        mapController.pause();
        ((EditorActivity) getActivity()).setSelectedPosition(currentIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapController.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapController.resume();
    }

    /**
     * Detaches the round from both overlays; round and currentIndex in this fragment are kept.
     */
    public void clearRoute() {
        routeOverlay.setRoute(null);
        markerOverlay.setPlan(null, null);
    }

    public List<Location> getCurrentLocations() {
        return round.getTrack(currentIndex).getLocations();
    }

    /**
     * Tells whether the nearest unfinished track before the selected one in the same route carries
     * a delivery point; the backward walk stops at the route's first track even if that one is
     * finished. On a route's first track the result is false.
     */
    public boolean isPreviousDelivered() {
        Route route = round.getRoute(currentIndex);
        int routeIndex = round.getRouteOffset(currentIndex);
        int routeTrackIndex = currentIndex - routeIndex;
        int routeTrackIndexMinusOne = routeTrackIndex - 1;
        if (routeTrackIndexMinusOne >= 0) {
            while (routeTrackIndexMinusOne > 0 && route.getTracks().get(routeTrackIndexMinusOne).isDone()) {
                --routeTrackIndexMinusOne;
            }
            return route.getTracks().get(routeTrackIndexMinusOne).hasDeliveryPoint();
        }
        return routeTrackIndex > 0;
    }

    public boolean isCurrentDelivery() {
        return round.getTrack(currentIndex).hasDeliveryPoint();
    }

    /**
     * Looks at index 0 in global order, the first track of the first route.
     */
    private boolean isFirstTrackDone() {
        return round.getTrack(0).isDone();
    }

    /**
     * Recenter callback: fits the map to the selected track only.
     */
    @Override
    public void onRecenter() {
        mapController.setVisibleRect(computeBounds(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No view is created when there is no container to attach it to.
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.tab_map_editor, container, false);
    }

    public MapController getMapController() {
        return mapController;
    }

    public boolean isChanged() {
        return changed;
    }

}
