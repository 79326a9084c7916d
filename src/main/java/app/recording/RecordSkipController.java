package app.recording;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.ImageButton;

import app.data.DataInitializer;
import app.delivery3.DeliveryDialog;
import model.ClientGroup;
import model.Round;
import model.Track;
import app.track3.RouteRecorder;
import app.ui.StatusView;

import com.sollafen.roundnavigation.R;

import java.util.List;

public class RecordSkipController implements DeliveryDialog.DeliveryCallback {
	private final Context context;
	private final StatusView navigator;
	private final DataInitializer recorder;
	private final DeliveryDialog deliveryDialog;
	private final SkipListener listener;
	private Location lastLocation;
	private Track route;
	private int index;
	
	public RecordSkipController(Context context, StatusView complex, DataInitializer recorder, 
			Round round, int recordingCount, SkipListener listener) {
		this.context = context;
		this.navigator = complex;
		this.recorder = recorder;
		this.deliveryDialog = new DeliveryDialog(context, round, this);
		this.index = recordingCount;
		this.listener = listener;
	}
	
	private void setupButtons(ImageButton skipButton, ImageButton nextButton) {

		skipButton.setEnabled(true);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirmation is asked only while the track is active, index is not 3, and the
				// last checkpoint is beyond RouteRecorder.maxDistance (or unknown). Otherwise the
				// skip happens at once.
				if (route.isActive() && index != 3 
						&& isFarFromLast()) {
					listener.onRecordingPaused();
					confirmSkip();
				} else
					skip();
			}
		});
		
		// The enabled state is computed only here, so a later setIndex does not change it until
		// the next attach.
		nextButton.setEnabled(index != 1);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.next();
			}
		});
	}

	/** Also true when there is no checkpoint or no known location yet. */
	private boolean isFarFromLast() {
		// The size check must come first so that get(size-1) never runs on an empty list, and the
		// null check must come before distanceTo.
		return route.getLocations().size() <= 0 
			|| lastLocation == null || route.getLocations()
				.get(route.getLocations().size()-1)
				.distanceTo(lastLocation) > RouteRecorder.maxDistance;
	}

	private void confirmSkip() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// onSkipConfirmed is called before skip(), which pauses again and may open the
				// client dialog.
				listener.onSkipConfirmed();
				skip();
			}
		});
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining by button or by back redraws with update=true; recording stays paused.
				listener.drawRoute(route.getLocations(), true);
			}
		});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.drawRoute(route.getLocations(), true);
			}
		});
		b.setTitle(R.string.confirm_to_skip_next_record_title);
		b.setMessage(R.string.confirm_to_skip_next_record_msg);
		b.show();
	}
	
	private void begin(boolean retake) {
		// The route is drawn before navigation starts on it.
		listener.drawRoute(route.getLocations(), false);
		navigator.showTrack(route, retake);
	}
	
	/**
	 * Buttons are wired and the track started only when it is neither completed nor pending (its
	 * path is still to record). On false, route keeps its previous value.
	 */
	public boolean attach(Track rt, boolean retake, ImageButton skip, ImageButton next) {
		boolean canNavigate = !rt.isCompleted() && !rt.canMerge() && !rt.isPending();
		if (canNavigate) {
			this.route = rt;
			setupButtons(skip, next);
			begin(retake);
		}
		return canNavigate;
	}

	/**
	 * Recording is paused before anything else. The client dialog opens only if the client has
	 * orders or the track is final; otherwise onNoMore follows directly.
	 */
	public void skip() {
		listener.onRecordingPaused();
		if (route.getGroup().hasDeliveries() || route.isLast())
			deliveryDialog.showClientDialog(route.getGroup(), false, false);
		else
			listener.onNoMore();
	}
	
	/**
	 * The finalized flag is ignored; every save ends with onNoMore.
	 */
	@Override
	public void onSavedFlag(boolean finalized) {
		listener.onNoMore();
	}

	@Override
	public void onCancelled() {
		listener.drawRoute(route.getLocations(), false);
	}
	@Override
	public void onClientSelected(ClientGroup client) {
		recorder.setClient(client);
	}
	public interface SkipListener {
		public void onRecordingPaused();
		public void next();
		public void drawRoute(List<Location> checkPoints, boolean update);
		public void onSkipConfirmed();
		public void onNoMore();
	}
	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}
	public void setIndex(int recordingCount) {
		index = recordingCount;
	}
	
}
