/*
 * Shows a track's length and a switch that keeps (includes) or drops (excludes) the track; OK
 * applies the switch and refreshes the listener only if the excluded state changed. When the
 * previous track is excluded, a line giving the number of clients in the previous track's group is
 * added and the switch is locked.
 */
package editor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import model.Track;

public class TrackDialog {
	private final Context context;
	private TrackListener listener;
	/**
	 * Assigned by each showTrackDialog call and read by that dialog's OK handler.
	 */
	private Switch keepSwitch;

	public TrackDialog(Context context, TrackListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public interface TrackListener {
		public void refresh();
	}

	/**
	 * previous may be null, and is then treated as not merged. number is the displayed track number.
	 */
	public void showTrackDialog(Track previous, final Track track, int number, String ilotName) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		//Build the dialog
		Dialog dial = dialog.create();
		View dialogView = dial.getLayoutInflater().inflate(R.layout.editor_track_dialog, null);

		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean refresh = false;
				boolean wasExcluded = track.isExcluded();
				if(keepSwitch.isChecked())
					track.include();
				else 
					track.exclude();

				refresh = wasExcluded != track.isExcluded();
				if(refresh == true)
					listener.refresh();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);

		//Track length
		TextView lenghtText = (TextView) dialogView.findViewById(R.id.lenght_track);
		// Appends to the label text from the layout; the length is rounded to a whole number, so
		// 152.6 shows as 153 m.
		String txt = lenghtText.getText() + " : " + Math.round(track.getLength()) + " m";
		lenghtText.setText(txt);

		//Check merge
		boolean merge = previous != null ? previous.isExcluded() : false;
		keepSwitch = (Switch) dialogView.findViewById(R.id.keep_track);
		keepSwitch.setChecked(track.isExcluded() ? false : true);

		//Merge checks
		TextView comment = (TextView) dialogView.findViewById(R.id.track_comment);
		if(merge == true) {
			int count = previous.getGroup().getClients().size();
			// A count of exactly 1 uses track_add_client1_comment; any other count, 0 included,
			// uses track_add_client2_comment.
			if(count == 1) { 
				comment.setText(comment.getText() + "\n" + context.getString(R.string.track_add_client1_comment, count));
			} else {
				comment.setText(comment.getText() + "\n" + context.getString(R.string.track_add_client2_comment, count));				
			}
			comment.setVisibility(View.VISIBLE);
			// With the switch locked it keeps its loaded value, so OK reapplies the current state.
			keepSwitch.setEnabled(false);
		}
		dialog.setView(dialogView);
		dialog.setTitle(context.getString(R.string.track_number, number) + " " + context.getString(R.string.ilot_name, ilotName));
		dialog.show();
	}
}
