/*
 * Lets the user edit a track on a map and returns the result to the calling activity. onCreate
 * reads the serialized original locations and the start and stop delivery point flags from the
 * intent, then starts a LocationParseTask. Its onLocationsReady callback hands the edited and
 * original lists to the overlay and frames the map on the original track. Confirm, cancel and back
 * all go through finishEditing, which runs a RouteBuildTask; onRouteBuilt then sets RESULT_OK with
 * the route bytes under TRACK_DATA_KEY, or RESULT_CANCELED when it gets null, and finishes.
 */
package com.sollafen.roundnavigation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ZoomControls;

import com.sollafen.maplibrary.mapview.CompassView;
import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.maplibrary.mapview.RulerView;
import com.sollafen.roundnavigation.R;

import app.util.ScreenOrientation;

import app.ui.RouteEditOverlay;

import java.util.List;

import map.MapController;

import app.sync.RouteBuildTask;
import app.sync.LocationParseTask;

/**
 * An activity which allows to modify a track
 */
public class TrackEditorActivity extends Activity implements MapController.RecenterListener, RouteBuildTask.RouteCallback, LocationParseTask.LocationsListener {
	/**
	 * Both lists are null until onLocationsReady runs.
	 */
	private List<Location> editedLocations;
	private List<Location> originalLocations;
	private MapController mapController;
	private RouteEditOverlay editOverlay;
	private boolean startDeliveryPoint, stopDeliveryPoint;

	/**
	 * returns bounding box of the original track
	 */
	private RectF computeBounds() {
		// Starts inverted so that the first location sets all four sides; an empty list leaves the
		// box infinite.
		RectF bounds = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

		for (Location loc : originalLocations) {
			// Longitude gives left and right and latitude gives top and bottom, with top the
			// smallest latitude. Example: points at (lon 2, lat 48) and (lon 3, lat 47) give left
			// 2, top 47, right 3, bottom 48.
			bounds.left = (float) Math.min(loc.getLongitude(), bounds.left);
			bounds.top = (float) Math.min(loc.getLatitude(), bounds.top);
			bounds.right = (float) Math.max(loc.getLongitude(), bounds.right);
			bounds.bottom = (float) Math.max(loc.getLatitude(), bounds.bottom);
		}

		return bounds;
	}

	/**
	 * create track model and setup map controller
	 */
	@Override
	public void onLocationsReady(List<Location> editedLocations, List<Location> originalLocations) {
		this.editedLocations = editedLocations;
		this.originalLocations = originalLocations;

		editOverlay.setPoints(editedLocations, originalLocations, startDeliveryPoint, stopDeliveryPoint);
		mapController.setVisibleRect(computeBounds());
		mapController.addOverlay(editOverlay);
	}

	/**
	 * setup activity result
	 */
	@Override
	public void onRouteBuilt(byte[] routeData) {
		Intent intent = new Intent();

		if (routeData != null) {
			intent.putExtra("TRACK_DATA_KEY", routeData);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, null);
		}

		finish();
	}

	/**
	 * finish editor with or without saving result
	 */
	public void finishEditing(boolean save) {
		// The overlay is emptied whether or not the edits are kept.
		editOverlay.setPoints(null, null, false, false);

		List<Location> finalLocations;
		List<Location> finalOrigins;

		if (save) {
			finalLocations = editedLocations;
			finalOrigins = originalLocations;
		} else {
			// Discarding passes null lists; onRouteBuilt reports RESULT_CANCELED whenever the data
			// it gets is null.
			finalLocations = null;
			finalOrigins = null;
		}

		RouteBuildTask task = new RouteBuildTask(this, mapController, finalLocations, finalOrigins, this);

		task.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().hide();
		setContentView(R.layout.track_editor_screen);

		// The location lists are built asynchronously from these bytes and then kept only in
		// fields.
		byte[] originalLocations = (byte[]) this.getIntent().getExtras().getSerializable("ORIGINAL_LOCATIONS_KEY");

		startDeliveryPoint = this.getIntent().getExtras().getBoolean("START_DELIVERY_POINT");
		stopDeliveryPoint = this.getIntent().getExtras().getBoolean("STOP_DELIVERY_POINT");

		editOverlay = new RouteEditOverlay();

		// setup map controller
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String mapFilePath = prefs.getString(getString(R.string.pref_map_file_path_key), getString(R.string.pref_map_file_path_default));

		mapController = new MapController((MapView) findViewById(R.id.mapView), (ZoomControls) findViewById(R.id.zoomControl), (Button) findViewById(R.id.backToLocationButton),
				(CompassView) findViewById(R.id.compassView), (RulerView) findViewById(R.id.rulerView), mapFilePath);
		mapController.setBottomRatio(0.5f);
		mapController.setRecenterListener(this);

		// Parsing runs as a task; the map shows nothing of the track until onLocationsReady.
		new LocationParseTask(this, originalLocations, this).execute();

		((Button) findViewById(R.id.confirmTrackEditorBtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishEditing(true);
			}
		});

		((Button) findViewById(R.id.cancelTrackEditorBtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishEditing(false);
			}
		});

		((CheckBox) findViewById(R.id.showOriginalTrack)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				// Shows or hides the original track on the overlay.
				editOverlay.setTrackVisible(isChecked);
				mapController.start();
			}
		});

		// Keeps the current orientation for the whole edit, since the parsed lists live only in
		// fields and this activity saves no instance state.
		ScreenOrientation.lockToCurrentOrientation(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Map work stops while paused and resumes in onResume.
		mapController.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapController.resume();
	}

	/**
	 * compute bounding box when recenter button is pushed; before the track is parsed there is
	 * nothing to frame
	 */
	@Override
	public void onRecenter() {
		if (originalLocations != null) {
			mapController.setVisibleRect(computeBounds());
		}
	}

	/**
	 * leaving with the back button discards the edits
	 */
	@Override
	public void onBackPressed() {
		finishEditing(false);
	}
}
