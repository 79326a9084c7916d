/*
 * Removes a delivery point by joining the track that ends there with the following track, after a
 * confirmation that lists the address ids of the point's clients. All changes are made in place on
 * the shared tracks list, and the listener is refreshed after each confirmed removal.
 */
package editor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sollafen.roundnavigation.R;

import java.util.List;

import model.Client;
import model.Track;

public class RemoveDialog {
	private RemoveListener listener;
	private Context context;

	public interface RemoveListener {
		public void refresh();
	}

	public RemoveDialog(Context context, RemoveListener listener) {
		this.listener = listener;
		this.context = context;
	}

	/**
	 * Moves the excluded next track in front of current, so current shifts to trackIndex + 1; if
	 * the track before is also excluded, next's clients are added to it and next is dropped.
	 * Example with [A, C, N] and index 1: the order becomes [A, N, C], and with A excluded it ends
	 * as [A, C]. current is then excluded.
	 */
	private void mergeTracks(List<Track> tracks, Track current, Track next, int trackIndex) {
		tracks.remove(next);
		tracks.add(trackIndex, next);
		if(trackIndex > 0) {
			Track separator = tracks.get(trackIndex - 1);

			//Merge on separator if needed
			if(separator.isExcluded() == true){
				separator.getGroup().getClients().addAll(next.getGroup().getClients());
				tracks.remove(next);
			}
		}
		current.exclude();
	}
	
	private void absorbTrack(List<Track> tracks, Track current, Track next) {
		// Paths produced by splitTrack share their joining point, so next's first location repeats
		// current's last one and is dropped before the paths are joined.
		next.getLocations().remove(0);
		current.getLocations().addAll(next.getLocations());
		current.setGroup(next.getGroup());
		current.setDeliveryPoint(next.hasDeliveryPoint());
		current.setImmutable(next.isImmutable());
		tracks.remove(next);
	}

	public void removePoint(final List<Track> tracks, int trackIndex) {
		Track current = tracks.get(trackIndex);

		// The last track, or one before a track with no path, has nothing to merge with, so it
		// only loses its delivery point.
		if(trackIndex == tracks.size() - 1 || tracks.get(trackIndex + 1).getLocations().isEmpty()) {
			current.setDeliveryPoint(false);		
		} else {
			Track next = tracks.get(trackIndex + 1);
			//Merge with a future split
			if(next.isExcluded() == true && trackIndex + 2 < tracks.size()) {
				// mergeTracks may move or remove next, so the track after it is fetched first and
				// is later handled by reference, not by index.
				Track nextNext = tracks.get(trackIndex + 2);
				mergeTracks(tracks, current, next, trackIndex);
				absorbTrack(tracks, current, nextNext);			
			} else {
				//Merge with next
				if(next.isExcluded() == true){
					mergeTracks(tracks, current, next, trackIndex);
					current.setDeliveryPoint(false);
				} else {
					absorbTrack(tracks, current, next);
				}
			}
		}
	}	

	public void showRemoveDialog(final List<Track> tracks, final int trackIndex) {
		//Show alert
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removePoint(tracks, trackIndex);
				listener.refresh();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setTitle(R.string.confirm_removing_delivery_point_title);	

		String msg = "";
		if(tracks.get(trackIndex).getGroup().getAllClients().size() > 0) {
			for(Client c : tracks.get(trackIndex).getGroup().getAllClients()) {
				msg += c.getAddress().getId() + " ";
			}

			if(msg.length() > 0)
				msg = msg.substring(0, msg.length() - 1);

			msg = context.getString(R.string.confirm_removing_delivery_point_msg)+ "\n\n" +context.getString(R.string.confirm_removing_delivery_point_msg2, msg);
			dialog.setMessage(msg);
		} else {			
			dialog.setMessage(R.string.confirm_removing_delivery_point_msg);
		}
		dialog.show();
	}
}
