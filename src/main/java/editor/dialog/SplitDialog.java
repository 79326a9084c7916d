/*
 * Splits a track where the user tapped: the tap is projected onto segment pathIndex of the path,
 * the part before that point becomes a new delivery-point track inserted in front, and the
 * original track keeps the rest along with its group. When the point falls on the last location of
 * a track that has no delivery point yet, the track is only marked as one instead. showSplitDialog
 * asks for confirmation before calling splitTrack.
 */
package editor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.sollafen.roundnavigation.R;

import app.util.LocationGeometry;

import java.util.ArrayList;
import java.util.List;

import model.ClientGroup;
import model.Track;

public class SplitDialog {
	private SplitListener listener;
	private final Context context;

	public interface SplitListener {
		public void refresh();
	}

	public SplitDialog(Context context, SplitListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public Track splitTrack(List<Track> tracks, int trackIndex, int pathIndex, Location loc) {
		Track track = tracks.get(trackIndex);

		Location nearest;
		// Only a pathIndex with a following location forms a segment; otherwise nearest stays
		// null.
		if(pathIndex < track.getLocations().size() - 1) {
			Location start = track.getLocations().get(pathIndex);
			Location end = track.getLocations().get(pathIndex + 1);
			nearest = LocationGeometry.nearestPointOnSegment(loc, start,  end);

			//Snap to the segment ends when closer than 2 m
			if(start.distanceTo(nearest) < 2){	
				// Snapping reuses the existing path Location, and its bearing is written onto that
				// point; the later == and != checks rely on this identity to tell a snapped point
				// from a new one.
				nearest = start;
				if(pathIndex > 0) {
					Location prev= track.getLocations().get(pathIndex - 1);
					nearest.setBearing(prev.bearingTo(nearest));
				} else	{
					nearest.setBearing(nearest.bearingTo(end));				
				}
			}
			else if(end.distanceTo(nearest) < 2){
				nearest = end;
				nearest.setBearing(start.bearingTo(end));
			}
			else {
				nearest.setBearing(start.bearingTo(nearest));
			}
		} else {
			nearest = null;
		}

		if(track.hasDeliveryPoint() == false && nearest == track.getLocations().get(track.getLocations().size() - 1)) {
			track.setDeliveryPoint(true);
			track.getGroup().setNote("");
			return track;
		}

		List<Location> firstTrackPath = new ArrayList<Location>();
		List<Location> secondTrackPath = new ArrayList<Location>();

		// Example with path [P0, P1, P2, P3], pathIndex 1 and a new point N: first becomes [P0,
		// P1, N], second [N, P2, P3]; snapped to P1 they become [P0, P1] and [P1, P2, P3]. The
		// split point ends up in both paths.
		for(int i = 0; i < track.getLocations().size(); i++) {
			if(i < pathIndex) {
				firstTrackPath.add(track.getLocations().get(i));
			} else if(i == pathIndex) {			
				firstTrackPath.add(track.getLocations().get(i));
				if(track.getLocations().get(i) != nearest) {				
					firstTrackPath.add(nearest);
					secondTrackPath.add(nearest);
				} else {
					secondTrackPath.add(track.getLocations().get(i));
				}
			} else if(track.getLocations().get(i) != nearest) {
				// A point snapped onto the segment's end already starts the second path.
				secondTrackPath.add(track.getLocations().get(i));
			}
		}

		track.setLocations(secondTrackPath);

		Track separator = new Track(new ClientGroup(), firstTrackPath);
		separator.setDeliveryPoint(true);

		//Exclude the new track if the previous one is merged
		if(trackIndex > 0 && tracks.get(trackIndex - 1).isExcluded() == true) {
			separator.exclude();
		}

		tracks.add(trackIndex, separator);
		track.include();
		return separator;
	}

	public void showSplitDialog(final List<Track> tracks, final int trackIndex, final int pathIndex, final Location loc) {
		//Show alert
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				splitTrack(tracks, trackIndex, pathIndex, loc);
				if(listener != null)
					listener.refresh();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setTitle(R.string.delivery_point_creation_title);
		dialog.setMessage(R.string.delivery_point_creation_msg);
		dialog.show();
	}
}
