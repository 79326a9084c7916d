/*
 * Records the GPS path of a route ("îlot") while the user walks it, and marks delivery points on
 * that path. attach binds four buttons and starts the route only when it has no track file yet;
 * the caller then feeds locations to processLocation. The recording and waiting flags decide
 * whether a location is added to RouteRecorder and sent to RoundSyncManager under the route id,
 * only updates the last position, or is dropped. items holds the clients still to place. The stop
 * button opens ClientPickerDialog, whose onSubmit merges a ClientGroup into the current segment;
 * next either handles a pending pickup request or asks to move on, reporting positions as offset +
 * index to RecordListener.
 */
package app.recording;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import app.client.ClientPickerDialog;
import app.client.ClientSortDialog;
import app.core.PortageRequestDialog;
import app.core.RoundSyncManager;
import app.data.DataInitializer;
import model.Client;
import model.ClientGroup;
import model.Route;
import app.track3.RouteRecorder;
import app.ui.StatusView;
import app.util.Messages;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;

public class RecordController 
	implements ClientSortDialog.OnOrderChangedListener, 
		PortageRequestDialog.PortageRequestListener, ClientPickerDialog.ClientPickerCallback {
	private final Context context;
	private final RecordListener listener;
	private final StatusView navigator;
	/**
	 * Clients confirmed through onRequestConfirmed are added to this list, which is the route's
	 * own completed-clients list.
	 */
	private List<Client> delivered;
	/**
	 * Same list instance for every route; startIlot refills it, so the picker and getItems always
	 * see the current clients.
	 */
	private final List<Client> items;
	private final LayoutInflater inflater;
	private final DataInitializer voiceGuide;
	private RoundSyncManager writer;
	private RouteRecorder recorder;
	private long sessionId;
	/**
	 * Index of the current recorded point, as returned by RouteRecorder.addLocation.
	 */
	private int index;
	/**
	 * Cycles 0 to 5 while the picker is open and the device moves fast; see processLocation.
	 */
	private int noGpsCount = 0;
	private boolean recording;
	private ClientPickerDialog clientPicker;
	/** true si l'enregistrement s'arrête après cet îlot. */
	private boolean finalStep;
	/** flag pendant la suspension de l'enregistrement.*/
	private boolean waiting;
	/**
	 * Position of this route's first point in the caller's numbering, added to index in every
	 * reported position.
	 */
	private int offset;
	private ImageButton stopButton;
	private ImageButton nextButton;
	private ImageButton pauseButton;
	private ImageButton deliverButton;
	private PortageRequestDialog pickupHandler;

	public RecordController(Context context, StatusView navigator, 
			DataInitializer voiceGuide, LayoutInflater inflater, RecordListener listener) {
		this.context = context;
		this.navigator = navigator;
		this.voiceGuide = voiceGuide;
		this.inflater = inflater;
		items = new ArrayList<Client>();
		pickupHandler = new PortageRequestDialog(context, this);
		this.listener = listener;
	}

	private void recordLocation(Location location) {
		// Stop can be disabled by the pause or stop buttons; the first recorded location turns it
		// back on.
		if (! stopButton.isEnabled())
			stopButton.setEnabled(true);

		// index must be updated before the write so the caller later gets the new position from
		// processLocation.
		index = recorder.addLocation(location, index, false);
		writer.addPosition(sessionId, location.getLatitude(), 
							location.getLongitude(), 
							location.getAltitude(), 
							location.getSpeed(),
							location.getBearing(), 
							location.getAccuracy(), 
							location.getTime());
	}
	/**
	 * Runs after a client is recorded or confirmed. With clients left, the first one is shown.
	 * With none left on the final route, the exit view is shown and recording continues; otherwise
	 * recording stops and the caller moves past this route, e.g. offset 10, index 3 gives
	 * goToPosition(14).
	 */
	private void updateControls() {

		stopButton.setEnabled(true);

		deliverButton.setEnabled(items.size() > 0);

		if (items.size() == 0) {
			if (finalStep) {
				navigator.showExitRecord();
				recording = true;
			} else {
				recording = false;
				listener.goToPosition(offset + index + 1);
			}
		} else {
			navigator.showClient(items.get(0));
			recording = true;
		}
		
		
	}

	private void bindButtons(ImageButton nextButton, ImageButton stopButton, ImageButton pauseButton, ImageButton deliverButton) {
		this.nextButton = nextButton;
		nextButton.setEnabled(true);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recording is switched off first so processLocation ignores locations while a
				// dialog is open. onRequestCancelled or the No/cancel of the confirmation turns it
				// back on.
				recording = false;
				if (items.size() > 0 
						&& items.get(0).getDemand().isPending())
					pickupHandler.showRequestDialog(items.get(0));
				else
					confirmStopOrNext();
			}
		});
		
		this.stopButton = stopButton;
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stop stays disabled and recording off while the picker is open. onPickerCancelled
				// restores both.
				stopButton.setEnabled(false);
				recording = false;
				clientPicker.show();
			}
		});

		this.pauseButton = pauseButton;
		pauseButton.setEnabled(true);
		pauseButton.setImageResource(R.drawable.ic_pause);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// waiting is always the opposite of recording here, so while paused
				// processLocation only refreshes the last position. On resume, the last known
				// location is recorded at once, and stop is enabled only if such a location
				// exists.
				recording = !recording;
				waiting = !recording;
				pauseButton.setImageResource(recording ? R.drawable.ic_pause : R.drawable.ic_pause_on);
				stopButton.setEnabled(recording && recorder.getLastLocation() != null);
				Messages.showToast(
						recording ? R.string.resume_recording
								: R.string.suspend_recording, inflater, context, Gravity.CENTER);
				if (recording && recorder.getLastLocation()!= null)
					processLocation(recorder.getLastLocation());
			}
		});

		this.deliverButton = deliverButton;
		deliverButton.setEnabled(true);
		deliverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The sort dialog reorders items in place, and onChanged then shows the new first
				// client.
				new ClientSortDialog(context, items, RecordController.this).show();
			}
		});
	}


	private void confirmStopOrNext() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clients still unplaced are appended to the segment before leaving. The
						// caller jumps two positions past index, e.g. offset 10, index 3 gives
						// goToPosition(15).
						if (items.size() > 0)
							recorder.appendSegment(items);
						// Stopping on the last route ends the recording, so its journal is spent.
						if (finalStep)
							writer.reset();
						listener.goToPosition(offset + index + 2);
					}
				});
		b.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						recording = true;
					}
				});
		b.setOnCancelListener(
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						recording = true;
					}
				});
		b.setTitle(finalStep ? R.string.confirm_to_stop_record_title : R.string.confirm_to_go_to_next_ilot_title);
		b.setMessage(finalStep ? R.string.confirm_to_stop_record_msg : R.string.confirm_to_go_to_next_ilot_msg);
		b.show();
	}
	public boolean attach(int offset, Route route, boolean finalStep,
			 ImageButton next, ImageButton stop, ImageButton pause, ImageButton delivery) {
		// A route that already has a track file is not recorded again: no buttons are bound,
		// though offset and finalStep are still stored.
		boolean canRecord = route.getTrackFile() == null;
		this.offset = offset;
		this.finalStep = finalStep;
		if (canRecord) {
			bindButtons(next, stop, pause, delivery);
			startIlot(route);
		}

		return canRecord;
	}

	public void startIlot(Route ilot) {

		Messages.showToast(context
				.getString(R.string.recording_ilot, ilot.getName()), inflater, context, Gravity.CENTER);

		// Each route gets a new recorder, picker and writer. The route must have at least one
		// client, because the first item is shown at once.
		recorder = new RouteRecorder(ilot.getTracks());
		clientPicker = new ClientPickerDialog(context, this);
		writer = new RoundSyncManager(context);
		items.clear();
		items.addAll(ilot.getClients());
		clientPicker.setClients(items);
		sessionId = ilot.getId();
		delivered = ilot.getCompletedClients();

		index = 0;
		recorder.resumeSegment(0);
		navigator
				.showClient(items.get(index));
		recording = true;
	}
	
	/**
	 * Unplaced clients are appended to the segment before the writer is reset, mirroring the Yes
	 * branch of the stop confirmation.
	 */
	public void stopRecording() {
		recording = false;
		if (items.size() > 0)
			recorder.appendSegment(items);
		
		writer.reset();
	}
	public interface RecordListener {
		public void onRecordingEnd();
		public void goToPosition(int index);
	}

	/**
	 * @return le point courant
	 */
	public int processLocation(Location location) {
		// When the picker is open and speed (m/s) exceeds 4.5, the counter goes 0 to 5 and back to
		// 0, and the toast appears when it reads 1. That is the 2nd, 8th, 14th such call, so once
		// every six.
		if (recording) {
			recordLocation(location);
		} else if (waiting) {
			recorder.updateLastLocation(location, index);
		} else if (clientPicker.isDialogShowing() && location.getSpeed() > 4.5)  {
			if (noGpsCount == 1)
				Messages.showToast(R.string.no_gps_collect, inflater, context);
			if (noGpsCount > 4)
				noGpsCount = 0;
			else 
				noGpsCount++;
		}
		// Returned even when nothing was recorded, so the caller always gets the current position.
		return offset + index;
	}

	@Override
	public void onPickerCancelled() {
		recording = true;
		noGpsCount = 0;
		stopButton.setEnabled(true);

	}
	@Override
	public void onRequestConfirmed(Client client) {
		// A null client means nothing is moved, but the controls are still refreshed.
		if (client != null) {
			delivered.add(client);
			items.remove(client);
		}
		updateControls();

	}
	@Override
	public void onSubmit(ClientGroup group, boolean immutable) {
		// The group is merged at the current point, the updated segment is written, and
		// updateControls then decides whether to stay or move on before the caller is told
		// recording ended.
		recorder.mergeSegment(group, index, immutable);
		writer.addRecord(recorder.getCurrentSegment());
		noGpsCount = 0;
		Messages.showToast(R.string.recorded_delivery_point, inflater, context, Gravity.CENTER);
		voiceGuide.markRecorded();
		updateControls();
		listener.onRecordingEnd();
	}
	@Override
	public void onRequestCancelled() {
		recording = true;
	}
	@Override
	public void onChanged() {
		// Requires at least one client left in items.
		navigator.showClient(items.get(0));
	}
	public List<Client> getItems() {
		return items;
	}
}
