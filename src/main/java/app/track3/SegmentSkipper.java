/*
 * Removes pending tracks from a route's track list on user request and rewrites the segment map
 * linking each kept track to its fragments. confirmSkip shows a yes/no dialog; yes runs skipPoints
 * and passes the resulting index to the callback, while no or cancel report a decline.
 * skipAndMerge gathers the clients of the removed tracks plus the outside clients into one new
 * pending fragment. That fragment goes before the last fragment of the next kept track, or after
 * the previous track's fragments when none follows. The list and map are shared with the caller
 * and changed in place.
 */
package app.track3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Client;
import model.ClientGroup;
import model.Track;

public class SegmentSkipper {

    private final Context context;
    private final SkipCallback callback;
    private List<Track> segments;
    private Map<Track, List<Track>> segmentMap;

    public interface SkipCallback {
        public void onConfirmed(int index);
        public void onDeclined();
    }

    public SegmentSkipper(Context context, List<Track> segments, Map<Track, List<Track>> segmentMap, SkipCallback callback){

        this.context = context;
        this.segments = segments;
        this.segmentMap = segmentMap;
        this.callback = callback;
    }

    /**
     * Builds a pending track with no locations over a copy of the given client list.
     */
    private Track makeSegment(List<Client> pointBase) {
        List<Location> locations = new ArrayList<Location>();

        List<Client> clients = new ArrayList<Client>();
        clients.addAll(pointBase);
        ClientGroup c = new ClientGroup(clients, "");
        Track s = new Track(c, locations);
        s.markPending();
        return s;
    }

    public void confirmSkip(final int index, final List<Client> outsideClients) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The track list changes only when the yes button is pressed; building and showing the
        // dialog leaves it untouched.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                int newIndex = skipPoints(index, outsideClients);
                callback.onConfirmed(newIndex);
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                callback.onDeclined();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                callback.onDeclined();
            }
        });

        builder.setTitle(R.string.confirm_to_skip_record_title);
        builder.setMessage(R.string.confirm_to_skip_record_msg);
        builder.show();
    }

    /**
     * On a pending segment, it and the pending, uncompleted segments directly before it are
     * removed. The index returned is the first segment after them, or the list's size when they
     * were the last. That segment's fragment list shrinks to its last fragment, reset, so the
     * segment must have an entry in the map.
     */
    public int collapseSegment(int index){
        Track t = segments.get(index);
        if (t.isPending()){
            while(index >= 0 && segments.get(index).isPending() && segments.get(index).isCompleted() == false){
                segments.remove(index);
                index--;
            }
            // The track left just before the removed run loses its joined flag.
            if  (index >= 0 && segments.get(index).isJoined()){
                segments.get(index).clearJoined();
            }
            index++;
        }

        if (index < segments.size()){
            // The track after the run has its split state reset and its completed flag cleared.
            if (segments.get(index).isSplit()){
                segments.get(index).resetState();
            }
            if (segments.get(index).isCompleted()){
                segments.get(index).clearCompleted();
            }
        } else {
            // The collapsed segments were the last: no segment after them has fragments to shrink.
            return index;
        }

        List<Track> newOverflowSegments = new ArrayList<Track>();
        List<Track> segmentsForThisIndex = segmentMap.get(segments.get(index));

        Track s = segmentsForThisIndex.get(segmentsForThisIndex.size() -1);
        s.resetState();
        newOverflowSegments.add(s);
        segmentMap.put(segments.get(index), newOverflowSegments);

        return index;
    }

    public int skipPoints(int index, List<Client> outsideClients) {
        return skipAndMerge(index, outsideClients, false);
    }

    /**
     * fixOverflow matters only when no clients were gathered: then the kept last fragment is reset
     * as well.
     */
    public int skipAndMerge(int index, List<Client> outsideClients, boolean fixOverflow) {

        List<Client> cumulativeUnrecordedPoints = new ArrayList<Client>();
        // On a pending track, walks backwards removing it and the pending, uncompleted tracks
        // before it, gathering their clients without duplicates; index then ends on the first
        // track after the removed run.
        if (index < segments.size() && segments.get(index).isPending()){

            // removing previous segments with locations with no points in them
            while(index >= 0 && segments.get(index).isPending() && segments.get(index).isCompleted() == false){
                for(Client c : segments.get(index).getGroup().getClients()){
                    if (cumulativeUnrecordedPoints.contains(c) == false){
                        cumulativeUnrecordedPoints.add(c);
                    }
                }
                segments.remove(index);
                index--;
            }
            if  (index >= 0 && segments.get(index).isJoined()){
                segments.get(index).clearJoined();
            }
            index++;
        } else {
            // Otherwise walks forward to the next split track, removing pending tracks on the way
            // and clearing joined flags on the rest. The continue keeps index in place after a
            // removal, and clients here are added without a duplicate check.
            while(index < segments.size() && segments.get(index).isSplit() == false){
                if (segments.get(index).isPending()) {
                    cumulativeUnrecordedPoints.addAll(segments.get(index).getGroup().getClients());
                    segments.remove(index);
                    continue;
                } else if (segments.get(index).isJoined()){
                    segments.get(index).clearJoined();
                }
                index++;
            }
        }

        if (index < segments.size()){
            if (segments.get(index).isSplit()){
                segments.get(index).resetState();
            }
            if (segments.get(index).isCompleted()){
                segments.get(index).clearCompleted();
            }
        }

        List<Track> newOverflowSegments = new ArrayList<Track>();

        // Outside clients are added only when not already gathered: gathered [A, B] plus outside
        // [B, C] gives [A, B, C].
        for(Client c : outsideClients){
            if (cumulativeUnrecordedPoints.contains(c) == false){
                cumulativeUnrecordedPoints.add(c);
            }
        }
        if (cumulativeUnrecordedPoints.size() > 0) {
            newOverflowSegments.add(makeSegment(cumulativeUnrecordedPoints));
        }

        // The next kept track's map entry becomes the new fragment, when there is one, followed by
        // its former last fragment; earlier fragments are dropped, so that track must have an
        // entry.
        if (index < segments.size()) {

            List<Track> segmentsForThisIndex = segmentMap.get(segments.get(index));
            Track s = segmentsForThisIndex.get(segmentsForThisIndex.size() -1);
            if (fixOverflow && cumulativeUnrecordedPoints.size() == 0){
                s.resetState();
            }
            newOverflowSegments.add(s);

            segmentMap.put(segments.get(index), newOverflowSegments);
        } else {
            // With no track after the run, the new fragment is appended after the previous track's
            // existing fragments; this needs index > 0 and a map entry for that track.
            newOverflowSegments.addAll(0, segmentMap.get(segments.get(index -1)));
            segmentMap.put(segments.get(index -1), newOverflowSegments);
        }

        return index;
    }

}
