/*
 * Guides the user along a track that is neither completed, mergeable nor pending, then opens the
 * delivery dialog for the track's client group. attach checks the track, wires the skip and next
 * buttons and draws the route. Skip asks for confirmation only while the track is active, the mode
 * is not 3 and the last checkpoint is far from lastLocation; otherwise it skips at once. skip
 * pauses recording and shows DeliveryDialog, whose DeliveryCallback results come back here: save
 * ends with onNoMore, cancel redraws the route, and the selected group goes to the voice guide.
 * lastLocation and sessionMode are pushed in by the caller through the setters.
 */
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
	private final DataInitializer voiceGuide;
	private final DeliveryDialog deliveryDialog;
	private final SkipListener listener;
	private Location lastLocation;
	private Track track;
	private int sessionMode;
	
	public RecordSkipController(Context context, StatusView navigator, DataInitializer voiceGuide, 
			Round round, int sessionMode, SkipListener listener) {
		this.context = context;
		this.navigator = navigator;
		this.voiceGuide = voiceGuide;
		// One editable DeliveryDialog is kept for the controller's lifetime, with this class as
		// its DeliveryCallback, so its open-dialog guard applies across skips.
		this.deliveryDialog = new DeliveryDialog(context, round, this);
		this.sessionMode = sessionMode;
		this.listener = listener;
	}
	
	private void setupButtons(ImageButton skipButton, ImageButton nextButton) {

		skipButton.setEnabled(true);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirmation is asked only while the track is active, the mode is not 3, and the
				// last checkpoint is beyond RouteRecorder.maxDistance (or unknown). Otherwise the
				// skip happens at once.
				if (track.isActive() && sessionMode != 3 
						&& isFarFromLast()) {
					listener.onRecordingPaused();
					confirmSkip();
				} else
					skip();
			}
		});
		
		// The enabled state is computed only here, so setSessionMode does not change it until
		// the next attach.
		nextButton.setEnabled(sessionMode != 1);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.next();
			}
		});
	}

	/** Also true when there is no checkpoint or no known location yet. */
	private boolean isFarFromLast() {
		// distanceTo gives metres, compared against RouteRecorder.maxDistance.
		return track.getLocations().size() <= 0 
			|| lastLocation == null || track.getLocations()
				.get(track.getLocations().size()-1)
				.distanceTo(lastLocation) > RouteRecorder.maxDistance;
	}

	private void confirmSkip() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The caller is told first, then skip runs, and skip calls onRecordingPaused
				// again.
				listener.onSkipConfirmed();
				skip();
			}
		});
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No and back both redraw the route with update true and leave the track as it
				// was.
				listener.drawRoute(track.getLocations(), true);
			}
		});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.drawRoute(track.getLocations(), true);
			}
		});
		b.setTitle(R.string.confirm_to_skip_next_record_title);
		b.setMessage(R.string.confirm_to_skip_next_record_msg);
		b.show();
	}
	
	private void begin(boolean retake) {
		// First drawing of the route uses update false, unlike the redraw after a refused skip.
		listener.drawRoute(track.getLocations(), false);
		navigator.showTrack(track, retake);
	}
	
	/**
	 * Buttons are wired and the track started only when it is neither completed nor pending (its
	 * path is still to record). On false, track keeps its previous value.
	 */
	public boolean attach(Track track, boolean retake, ImageButton skip, ImageButton next) {
		// canMerge is also checked, so a mergeable track is refused too.
		boolean canNavigate = !track.isCompleted() && !track.canMerge() && !track.isPending();
		if (canNavigate) {
			this.track = track;
			setupButtons(skip, next);
			begin(retake);
		}
		return canNavigate;
	}

	public void skip() {
		listener.onRecordingPaused();
		// Not forced and not stopped, so the dialog is ignored if one is already open and the user
		// may cancel it. A group with no deliveries is shown only for the last track.
		if (track.getGroup().hasDeliveries() || track.isLast())
			deliveryDialog.showClientDialog(track.getGroup(), false, false);
		else
			listener.onNoMore();
	}
	
	@Override
	public void onSavedFlag(boolean finalized) {
		// The finalized flag is ignored; any save ends this track.
		listener.onNoMore();
	}

	@Override
	public void onCancelled() {
		// Cancelling the delivery dialog returns to the route, drawn with update false as in
		// begin.
		listener.drawRoute(track.getLocations(), false);
	}
	@Override
	public void onClientSelected(ClientGroup client) {
		voiceGuide.setClient(client);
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
	public void setSessionMode(int sessionMode) {
		this.sessionMode = sessionMode;
	}
	
}
