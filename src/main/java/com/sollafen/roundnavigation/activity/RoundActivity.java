/*
 * Runs a round on the map. The round is loaded in the background, and the round starts only once
 * both the load has finished and the first GPS fix has arrived, whichever comes second. Each call
 * to refreshRound resets the buttons and roundMode, then evaluateState offers the current step to
 * the controllers in a fixed order, and the first one that accepts sets roundMode. Location fixes
 * are routed to the controller that roundMode names. Controller callbacks move currentStep and
 * call refreshRound again, until the steps run out and the end of the round is shown. Leaving goes
 * through ExitRoundTask, which reports back through onRoundExited.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import app.core.GpsLocator;
import app.core.GpsLocator.LocationCallback;
import app.core.SessionStore;
import app.data.DataInitializer;
import app.recording.ClientDeliveryController;
import app.recording.ClientDeliveryController.StepListener;
import app.recording.RecordController;
import app.recording.RecordController.RecordListener;
import app.recording.RecordSkipController;
import app.recording.RecordSkipController.SkipListener;
import app.recording.RouteRecordingController;
import app.recording.RouteRecordingController.RecordingListener;
import app.delivery3.DirectionPanel;
import app.delivery3.DistributionDialog;
import app.delivery3.ProgressTmpFile;
import navigation.Maneuver;
import model.Round;
import model.Route;
import model.Track;
import app.sync.ExitRoundTask;
import app.sync.ExitRoundTask.ExitCallback;
import app.sync.RoundLoadTask;
import app.sync.RoundLoadTask.RoundLoadListener;
import app.track3.SegmentSkipper;
import app.ui.NavArrowOverlay;
import app.ui.RouteOverlay;
import app.ui.StatusView;
import app.util.Messages;
import app.util.ScreenOrientation;
import map.MapController;
import route.tracker.PathCleaner;
import route.tracker.RouteSegmenter;
import route.tracker.RouteTracker;
import route.tracker.RouteTracker.TrackerListener;

import com.sollafen.maplibrary.mapview.CompassView;
import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.maplibrary.mapview.RulerView;
import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;

public class RoundActivity extends Activity implements RoundLoadListener, TrackerListener, LocationCallback, SkipListener, RecordingListener, RecordListener, StepListener, ExitCallback {
	/**
	 * Read from SessionStore. Value 1 selects the recording end message and skips restoring
	 * progress, value 2 is passed to the recording controller as a flag, and value 3 hides the add
	 * and pause buttons and enables the stop controller. scrollTo forces it to 3.
	 */
	private int roundType;

	private MapController mapController;
	private GpsLocator locationTracker;
	private Context context;
	// Controller handling the current step, 0 when none is active
	private int roundMode;
	private RouteSegmenter routeSegmenter;
	private RouteTracker deliveryGuide;
	private DataInitializer voiceGuide;
	private Location currentLocation;
	private Location previousLocation;
	private DirectionPanel directionPanel;
	/**
	 * Index of a track counted across all routes of the round; it equals round.getStepCount() once
	 * the round is over.
	 */
	private int currentStep;
	private Round round;
	private StatusView actionIndicator;
	private RecordSkipController deliveryController;
	private ClientDeliveryController stopController;
	private RouteRecordingController recordController;
	private RecordController playController;
	private ImageButton nextDeliveryButton;
	private ImageButton addClientButton;
	private ImageButton pauseButton;
	private ImageButton statsButton;
	/**
	 * Set by scrollTo so that the next refreshRound reads the session mode again from
	 * SessionStore.
	 */
	private boolean needsRefresh;
	private boolean roundLoaded;
	/**
	 * Mirrors the direction panel's visibility; only while it is true do fixes reach
	 * deliveryGuide.
	 */
	private boolean tracking;
	private RouteOverlay routeOverlay;
	private boolean firstFixReceived;
	private NavArrowOverlay navArrowOverlay;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        final ActionBar actionBar = getActionBar();
        
        actionBar.hide();
        
		setContentView(R.layout.map_view_round);
		
		// Placeholder round from the intent; onRoundLoaded later replaces it with the loaded one.
		round = getIntent().getExtras().getParcelable("ROUND_KEY");
		roundType = SessionStore.getSession(this);

		// Must run before setupControllers, because the overlays and context it sets are handed to
		// the map and to the locator there.
		initState();
		
		setupControllers();
		
		setupActionButtons();
		
		// Completion arrives in onRoundLoaded.
		new RoundLoadTask(this, round, this).execute();

        ScreenOrientation.lockToCurrentOrientation(this);
	}
	
	private void setupActionButtons() {
		addClientButton = (ImageButton)findViewById(R.id.add_client_button);
		nextDeliveryButton = (ImageButton)findViewById(R.id.next_delivery_button);
		pauseButton = (ImageButton)findViewById(R.id.pause_button);
		statsButton = (ImageButton)findViewById(R.id.get_info_stats_button);

		if (roundType == 3) {
			addClientButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
		}
		
		final ImageButton prevClientButton = (ImageButton)findViewById(R.id.previous_delivery_button);
		prevClientButton.setVisibility(View.GONE);
	}
	
	private void setupControllers() {
		final String savedMapFileName = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_map_file_path_key), getString(R.string.pref_map_file_path_default));
		
		mapController = new MapController((MapView)findViewById(R.id.mapView), (ZoomControls)findViewById(R.id.zoomControl), (Button)findViewById(R.id.backToLocationButton),
			(CompassView)findViewById(R.id.compassView), (RulerView)findViewById(R.id.rulerView), savedMapFileName);
		mapController.addOverlay(navArrowOverlay);
		mapController.addOverlay(routeOverlay);

		locationTracker = new GpsLocator(context, this, "location");
		voiceGuide = new DataInitializer(context);
		routeSegmenter = new RouteSegmenter();
		deliveryGuide = new RouteTracker(this, routeSegmenter);
		directionPanel = new DirectionPanel(this);
		actionIndicator = new StatusView(this,
			(TextView)findViewById(R.id.actionIndicatorLine1),
			(TextView)findViewById(R.id.actionIndicatorLine2),
			(TextView)findViewById(R.id.actionIndicatorLine3));
		deliveryController = new RecordSkipController(this, actionIndicator, voiceGuide, round, roundType, this);
		playController = new RecordController(this, actionIndicator, voiceGuide, getLayoutInflater(), this);
		recordController = new RouteRecordingController(this, actionIndicator, voiceGuide, getLayoutInflater(), round, roundType == 2, this);
		stopController = new ClientDeliveryController(this, actionIndicator, round, this);
	}
	
	private void showRoundEnd() {
		// The same resource is used for both the toast and the status line.
		final int message = roundType == 1 ? R.string.end_of_recording : R.string.end_of_round ;
        
		Messages.showToast(message, getLayoutInflater(), context, Gravity.CENTER);
		
		updateSegmentColors();
		
		actionIndicator.showStatusResource(message);
		
		// Once the round is over, the stats button opens the distribution dialog, except in
		// session mode 1 where it stays disabled.
		statsButton.setEnabled(roundType != 1);
		statsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				next();
			}
		});
	}
	
	/**
	 * Marks tracks before currentStep as done (type 5), but only in routes that come before
	 * currentRoute; tracks of currentRoute and later routes are left alone. Example: routes A with
	 * 3 tracks and B with 2, currentStep 4, current route B: tracks 0 to 2 get type 5, while track
	 * 3 keeps its type although 3 < 4.
	 */
	private void updateSegmentStates(final Route currentRoute) {
		boolean nonCompleted = true;
		int i = 0;
		
		for (final Route route : round.getRoutes()) {
			if (route == currentRoute) {
				nonCompleted = false;
			}
			
			for (final Track track : route.getTracks()) {
				if (i < currentStep) {
					if (nonCompleted) {
						track.setType(5);
					}
				}
				
				i++;
			}
		}
	}
	
	/**
	 * Offers the step to the controllers in order, and the first whose attach or start returns
	 * true takes it. The track within its route is currentStep minus the route offset; for
	 * example, offset 3 and step 4 give track index 1.
	 */
	private void evaluateState() {
		final Route currentRoute = round.getRoute(currentStep);
		final int offset = round.getRouteOffset(currentStep);
		final boolean isPickup = round.isPickup(currentStep);
		
		if (deliveryController.attach(currentRoute.getTracks().get(currentStep - offset), isPickup,
			                          nextDeliveryButton, statsButton)) {
			roundMode = 3;
			updateSegmentColors();
			
			// On the last step in mode 1, currentStep jumps to the step count, so the nested
			// refreshRound shows the round's end instead of evaluating again.
			if (isLastRoundStep()) {
				setIndicatorVisible(false);
				currentStep = round.getStepCount();
				refreshRound();
			} else {
				if (!round.isAtRouteEnd(currentStep)) {
					announceNextPoint();
				}
			}
		} else if (roundType == 3
			       && stopController.start(currentRoute.getTracks().get(currentStep - offset),
			       currentRoute, nextDeliveryButton, statsButton)) {
			roundMode = 4;
			updateSegmentColors();
		} else if (playController.attach(currentStep, currentRoute,
			isPickup, nextDeliveryButton, addClientButton, pauseButton, statsButton)) {
			roundMode = 1;
			updateSegmentStates(currentRoute);
		} else if (recordController.start(currentStep, currentRoute, offset,
			                             isPickup, nextDeliveryButton, addClientButton, pauseButton, statsButton)) {
			roundMode = 2;
			updateSegmentStates(currentRoute);
		}
	}
	
	private void disableActionButtons() {
		nextDeliveryButton.setEnabled(false);
		addClientButton.setEnabled(false);
		pauseButton.setEnabled(false);
		statsButton.setEnabled(false);
	}

	/**
	 * Acts only after the first step and only when the latest fix lies within
	 * PathCleaner.mergeDistance of the current track's first point. If the junction between the
	 * previous and current track gives no maneuver, or one of type 0, the tracker's next segment
	 * is shown without a voice announcement.
	 */
	private void announceNextPoint() {
        if (currentStep > 0 && currentLocation != null
                && round.getTrack(currentStep).getLocations().get(0).distanceTo(currentLocation) < PathCleaner.mergeDistance ) {
            final Maneuver maneuver = routeSegmenter.classifyJunction(round.getTrack(currentStep - 1).getLocations(),
                    round.getTrack(currentStep).getLocations());
            
            if (maneuver != null && maneuver.getType() != 0) {

                directionPanel.showDirection(maneuver,
                        (int)round.getTrack(currentStep).getLocations().get(0).distanceTo(currentLocation));
                voiceGuide.announce(maneuver);
            } else {
                final Maneuver update = deliveryGuide.getNextSegment();
            
                if (update != null) {
                    directionPanel.showDirection(update, deliveryGuide.getRemainingDistance());
                }
            }
        }
	}
	
	private void initState() {
		context = this;
		routeOverlay = new RouteOverlay(roundType);
		navArrowOverlay = new NavArrowOverlay();

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	protected void setIndicatorVisible(final boolean visible) {
		// INVISIBLE rather than GONE keeps the panel's layout space.
		directionPanel.setPanelVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		tracking = visible;
	}

	/**
	 * Clears the highlight and voice state before the tracker starts from the latest fix, so
	 * announcements left from an earlier route are not carried over.
	 */
	protected void startRouteGuidance(final List<Location> locations, final boolean backTracking) {
		setIndicatorVisible(true);
		routeOverlay.setHighlightIndex(0);
		voiceGuide.reset();
		deliveryGuide.start(currentLocation, locations, backTracking);
	}

	/**
	 * All buttons are disabled and roundMode is cleared first, so only the controller that accepts
	 * the step re-enables what it needs. The session is read again after evaluation, so a change
	 * made by scrollTo applies from the next refresh on.
	 */
	protected void refreshRound() {
		disableActionButtons();
		roundMode = 0;
		
		if (currentStep < round.getStepCount()) {
			evaluateState();
		} else {
			showRoundEnd();
		}
		
		if (needsRefresh) {
			roundType = SessionStore.getSession(this);
			deliveryController.setSessionMode(roundType);
			needsRefresh = false;
		}
		
		mapController.start();
	}
	
	/**
	 * Example with currentStep 2: tracks 0 and 1 get type 5; track 2 gets type 4 in mode 3 and
	 * otherwise keeps its type; track 3 gets type 3 in mode 4 and otherwise type 1; later tracks
	 * get type 1.
	 */
	protected void updateSegmentColors() {
		int i = 0;
		
		for (final Route route : round.getRoutes()) {
			for (final Track track : route.getTracks()) {
				if (i < currentStep) {
					track.setType(5);
				} else if (i == currentStep && roundMode == 3) {
					track.setType(4);
				} else if (i == currentStep + 1 && roundMode == 4) {
					track.setType(3);
				} else if (i > currentStep) {
					track.setType(1);
				}
				
				i++;
			}
		}
	}
	
	@Override
	public void next() {
		final DistributionDialog dialog = new DistributionDialog(context, round);
		
		dialog.show();
	}

	@Override
	public void goToPosition(final int step) {
		currentStep = step;
		
		refreshRound();
	}

	@Override
	public void onLocationUpdate(final Location location) {
		// The previous fix is kept so that onDeviation can derive a heading when the device
		// reports no bearing.
		previousLocation = currentLocation;
		currentLocation = location;
		
		// startRoundIfReady may run refreshRound here, so the first fix is already routed to the
		// controller it selects.
		if (!firstFixReceived) {
			firstFixReceived = true;
			startRoundIfReady();
		}
		
		// Modes 1 and 2 return the step they have reached, and mode 3 only stores the fix; mode 4
		// and mode 0 get nothing here.
		switch (roundMode) {
			case 1: {
				currentStep = playController.processLocation(currentLocation);
			
				break;
			}
			
			case 2: {
				currentStep = recordController.onLocation(currentLocation);
				
				break;
			}
			
			case 3: {
				deliveryController.setLastLocation(currentLocation);
				
				break;
			}
		}
		
		mapController.onLocationUpdate(currentLocation);
		navArrowOverlay.updateLocation(currentLocation);
		
		if (tracking) {
			deliveryGuide.update(currentLocation);
		}
	}

	@Override
	public void onDeviation(final int distanceToRoute, final int nearest) {
		int index = currentStep;
		
		if (roundMode == 2) {
			index++;
		}
		
		if (index < round.getStepCount() && nearest < round.getTrack(index).getLocations().size()) {
			final Location nearestPoint = round.getTrack(index).getLocations().get(nearest); 
			float currentBearing;
			
			if (!currentLocation.hasBearing() && previousLocation != null) {
				currentBearing = previousLocation.bearingTo(currentLocation);
			} else {
				currentBearing = currentLocation.getBearing();
			}
			
			final float bearing = currentLocation.bearingTo(nearestPoint);
			
			directionPanel.showTrace(distanceToRoute, bearing - currentBearing);
			
			routeOverlay.setHighlightIndex(nearest);
		}
	}

	@Override
	public void onSkipConfirmed() {
		final Route currentRoute = round.getRoute(currentStep);
		final int routeOffset = round.getRouteOffset(currentStep);
		// Read before skipPoints runs; null past the round's last track.
		final Track nextTrack = round.getTrack(currentStep + 1);
		
		// The index given to skipPoints is the track after the current one within its route.
		new SegmentSkipper(context, currentRoute.getTracks(), currentRoute.getSegmentMap(), null).skipPoints(currentStep - routeOffset + 1, new ArrayList<>());
		
		// When the next track's delivery group is already delivered, the view moves to that step
		// if it lies in the same route, or otherwise stays on the current step.
		if (roundType != 1 && nextTrack != null && nextTrack.hasDeliveryPoint() && nextTrack.getGroup().isDelivered()) {
			if (currentRoute == round.getRoute(currentStep + 1)) {
				scrollTo(currentStep + 1);
			} else {
				scrollTo(currentStep);
			}
		} else {
			mapController.start();
		}
	}

	@Override
	public void onRoundLoaded(final Round loadedRound) {
		round = loadedRound;
		routeOverlay.setRoute(round);
		routeOverlay.setMarkers(recordController.getPendingClients(), stopController.getQueue());
		roundLoaded = true;

		// Saved progress is restored only when a temp file exists and the session is not mode 1;
		// otherwise the round starts at step 0.
		if (round.getTempFileName() != null && roundType != 1) {
			currentStep = new ProgressTmpFile(context, round).loadProgress();
		} else {
			currentStep = 0;
		}
		
		startRoundIfReady();
	}

	@Override
	public void onFinish() {
		switch (roundMode) {
			case 3: {
				deliveryController.skip();
				
				break;
			}
			
			case 2: {
				recordController.advanceToNext();
				
				break;
			}
		}
	}
	
	@Override
	public void onTrackServed() {
		// Both this and onNoMore move one step forward and re-evaluate.
		currentStep++;
		
		refreshRound();
	}

	@Override
	public void onStepBack(final int position) {
		directionPanel.showReverse();
		routeOverlay.setHighlightIndex(position);
		voiceGuide.clearAnnouncements();
	}

	@Override
	public void onNoMore() {
		currentStep++;
		
		refreshRound();
	}

	@Override
	public void onUpdate(final int position, final int currentSegment, final Maneuver maneuver, final int distance, final Maneuver nextManeuver) {
		directionPanel.showDirection(maneuver, distance);
		routeOverlay.setHighlightIndex(position);
		voiceGuide.announceUpdate(currentSegment, maneuver, distance, nextManeuver);
	}

	@Override
	public void onBackPressed() {
		if (roundType == 1) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					exitRound();
				}
			});
			
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setTitle(R.string.exiting_record_round_dlg_tile);
			
			final Route currentRoute = round.getRoute(currentStep);
			
			if (currentRoute != null && !currentRoute.isRecorded()) {
				builder.setMessage(getString(R.string.exit_delete_track_msg, currentRoute.getName()));			
			} else if (roundMode == 1 && playController.getItems().size() > 0) {
				builder.setMessage(R.string.exiting_record_round_not_complete_dlg_msg);
			} else if (roundMode == 2 && !recordController.atLastStop()) {
				builder.setMessage(R.string.exiting_record_round_cancel_record_dlg_msg);
			}
			
			builder.show();
		} else {
			final DistributionDialog distrib = new DistributionDialog(context, round);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						exitRound();
					}
				});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setTitle(R.string.exiting_play_round_dlg_tile);
			
			if (roundMode == 2 && recordController.getPendingClients().size() > 0) {
				builder.setMessage(R.string.exiting_record_round_not_complete_dlg_msg);
			} else if (!distrib.isComplete() && !distrib.isNoneDelivered()) {
				builder.setMessage(R.string.exiting_play_round_dlg_msg);
			}
			
			builder.show();
		}
	}
	
	@Override
	public void scrollTo(int step) {
		roundType = 3;
		deliveryController.setSessionMode(3);
		needsRefresh = true;
		
		final List<Track> currentTracks = round.getTrackList(round.getTrack(step));
		
		if (currentTracks.size() > 0 && currentTracks.get(currentTracks.size() - 1).hasDeliveryPoint()) {
			final Track last = currentTracks.get(currentTracks.size() - 1);
			
			currentTracks.remove(last);
			
			final Route route = round.getRoute(step);
			final int offset = round.getRouteOffset(step);
			
			route.getTracks().add(step - offset + 1, last);
		} else if (currentTracks.size() > 0 && currentTracks.get(0).hasDeliveryPoint()) {
			final Track first = currentTracks.get(0);
			
			currentTracks.remove(first);
			
			final Route route = round.getRoute(step);
			final int offset = round.getRouteOffset(step);
			
			route.getTracks().add(step - offset, first);
		}
		
		mapController.start();
	}

	@Override
	protected void onPause() {
		 super.onPause();
		 
		 mapController.stop();
		 locationTracker.stopUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mapController.resume();
		locationTracker.startUpdates();
	 }
	
	@Override
	public void onLastKnownLocation(final Location location) {
		mapController.setLocation(location);
		navArrowOverlay.updateLocation(location);
	}
	
	/**
	 * Called from both onRoundLoaded and the first fix. If the round has not loaded yet, nothing
	 * happens; if it has loaded but no fix has arrived, a search warning is shown.
	 */
	protected void startRoundIfReady() {
		if (roundLoaded) {
			if (firstFixReceived) {
				locationTracker.cancelSearch();
				
				if (roundType != 1) {
					if (round.isDegradedMode()) {
						Messages.showToast(context.getString(R.string.start_playing) + " " + context.getString(R.string.degraded_mode),
							getLayoutInflater(), context, Gravity.CENTER);
					} else {
						Messages.showToast(R.string.start_playing, getLayoutInflater(), context, Gravity.CENTER);
					}
				}
				
				refreshRound();
			} else {
				locationTracker.showSearchWarning();
			}
		}
	}
	
	protected void exitRound() {
		routeOverlay.setRoute(null);
		setIndicatorVisible(false);

		// The old mode is kept so the controller that was active can be stopped after roundMode is
		// cleared.
		final int oldMode = roundMode;
		
		roundMode = 0;
		
		// Without any fix, the exit task receives a null round.
		if (currentLocation == null) {
			round = null;
		} else {
			if (oldMode == 1) {
				playController.stopRecording();
			}
			
			if (oldMode == 2) {
				recordController.stop();
			}
		}
		
		new ExitRoundTask(this, mapController, round, this).execute();
	}
	
	/**
	 * Only mode 1 treats the final track specially.
	 */
	private boolean isLastRoundStep() {
		return roundType == 1 && currentStep == (round.getStepCount() - 1);
	}
	
	@Override
	public void onRecordingEnd() {
		mapController.start();
	}

	@Override
	public void onRecordingPaused() {
		// Hiding the panel also clears tracking, so guidance updates stop.
		setIndicatorVisible(false);
	}
	
	@Override
	public void drawRoute(final List<Location> route, final boolean backTracking) {
		startRouteGuidance(route, backTracking);
	}

	@Override
	public void onRoundExited() {
		finish();
	}

	@Override
	public void onExitRequested() {
		exitRound();
	}

	@Override
	public void onNearDestination() {
		voiceGuide.announceNearDestination();
	}
	
    @Override
    public void onRecalculate() {
        directionPanel.showOnTrack();
    }
}
