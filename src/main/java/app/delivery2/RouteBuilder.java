/*
 * Turns a route's track list into DeliveryStop rows for the editor, and rebuilds that same list in
 * place once the rows are reordered. A delivery-point track is one that is not pending and has a
 * delivery point; a pending track right after it is its client track and moves with it. toSegments
 * numbers the delivery-point tracks 0, 1, 2… in list order, and rebuild and collectPoints count
 * them the same way, so a stop's index selects the same track in all three. When a stop no longer
 * follows its former neighbour, its track's locations are rewritten to start from the stop now
 * placed before it.
 */
package app.delivery2;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.Client;
import model.Track;

/**
 * utility for rebuilding the route tracks after delivery points are reordered in the route editor.
 */
public class RouteBuilder {

	/**
	 * This is the caller's list; rebuild clears and refills it.
	 */
	private final List<Track> points;

	public RouteBuilder(List<Track> points) {
		this.points = points;
	}

    /**
     * Returns the index-th delivery-point track plus its client track, or an empty list if there
     * are fewer such tracks. The loop ends as soon as a match is added. A null startPoint keeps
     * the track's locations unchanged.
     */
    private List<Track> collectPoints(int index, List<Track> points, Track startPoint, List<Location> refPoints) {
        List<Track> result = new ArrayList<Track>();
        int j = 0;
        for(int i = 0; i < points.size() && result.size() == 0; i++) {
            Track track = points.get(i);
            Track next = i < points.size() - 1? points.get(i + 1): null;
            if(!track.isPending() && track.hasDeliveryPoint()) {
                if(index == j) {
                    if(startPoint != null) {
                        if(refPoints != null) {
                            // Reverses refPoints in place. For the order 3 then 2, stop 3's old
                            // path ran from stop 2 to stop 3; reversed, it runs from stop 3 to
                            // stop 2 and becomes stop 2's track.
                            Collections.reverse(refPoints);
                            if(refPoints.size() > 1) {
                                Location secondLast = refPoints.get(refPoints.size() - 2);
                                Location last = refPoints.get(refPoints.size() - 1);
                                // Both end points take the bearing of the final step, so the path
                                // ends facing the way it now runs.
                                secondLast.setBearing(secondLast.bearingTo(last));
                                last.setBearing(secondLast.bearingTo(last));

                                // the track is walked backwards, so states 0 and 1 are swapped
                                for(Client c: track.getGroup().getClients()) {
                                    if(c.getBalPosition() == 0) {
                                        c.setBalPosition(1);
                                    }
                                    else if(c.getBalPosition() == 1) {
                                        c.setBalPosition(0);
                                    }
                                }
                            }
                            track.getLocations().clear();
                            track.getLocations().addAll(refPoints);
                        }
                        else {
                            // With no path to reverse, the track becomes a straight two-point line
                            // from the end of startPoint to the track's own former end.
                            Location end = track.getLocations().get(track.getLocations().size() - 1);
                            Location start = startPoint.getLocations().get(startPoint.getLocations().size() - 1);

                            track.getLocations().clear();
                            track.getLocations().add(start);
                            track.getLocations().add(end);
                        }
                        track.recalculate();
                    }
                    result.add(track);
                    if(next != null && next.isPending()) {
                        result.add(next);
                    }
                }
                j++;
            }
        }
        return result;
    }

	public DeliveryStop[] toSegments() {
		List<DeliveryStop> list = new ArrayList<DeliveryStop>();
		int j = 0;
		for(int i = 0; i < points.size(); i++) {
			Track track = points.get(i);
            Track next = i < points.size() - 1? points.get(i + 1): null;
			if(!track.isPending() && track.hasDeliveryPoint()) {
                // A pending track right after this one is its client track. Its clients are listed
                // too but flagged false; e.g. 2 own clients and 1 following give total 3 and flags
                // true,true,false.
                boolean foundClient = next != null && next.isPending();
				int p = 0;
				int total = track.getGroup().getClients().size()  + (foundClient? next.getGroup().getClients().size(): 0);
                String[] names = new String[total];
				String[] addresses = new String[total];
				boolean[] flags = new boolean[total];
				for(Client c: track.getGroup().getClients()) {
					names[p] = c.getAddress().getName();
					addresses[p] = c.getAddress().getAddress();
					flags[p] = true;
					p++;
				}
                if(foundClient) {
                    for(Client c: next.getGroup().getClients()) {
                        names[p] = c.getAddress().getName();
                        addresses[p] = c.getAddress().getAddress();
                        flags[p] = false;
                        p++;
                    }
                }
				list.add(new DeliveryStop(j, names, addresses, flags));
				j++;
			}
		}
		return list.toArray(new DeliveryStop[list.size()]);
	}
	
	/**
	 * Counts the tracks with a delivery point that come before position index. For [point, plain,
	 * point] and index 2 it returns 1; an index outside the list returns 0.
	 */
	public int segmentIndexOf(int index) {
		int here = 0;
		int j = 0;
		for(int i = 0; i < points.size(); i++) {
			if(index == i) here = j;
			if(points.get(i).hasDeliveryPoint()) j++;
		}
		return here;
	}
	
	/**
	 * Uses the same consecutive-index test as the editor's break marks. Arrays that are empty or
	 * hold one stop give false.
	 */
	public boolean hasGaps(DeliveryStop[] stops) {
		boolean found = false;
		for(int i = 0; i < stops.length; i++) {
			DeliveryStop stop = stops[i];
			if(i > 0) {
				DeliveryStop prev = stops[i - 1];
				if(prev.getIndex() + 1 != stop.getIndex()) found = true;
			}
		}
		return found;
	}
	
	/**
	 * rebuild route segments given a list of points, that may be reordered.
	 * 
	 * @param stops the list of segments
	 */
	public void rebuild(DeliveryStop[] stops) {
		// The old order and a copy of each delivery-point track's locations are saved before
		// anything moves. collectPoints overwrites locations, and a later stop may still need a
		// track's original path; each copy sits at the track's stop index.
		List<Track> oldOrder = new ArrayList<Track>(points);
        List<List<Location>> refPoints = new ArrayList<List<Location>>();
        for(Track track: oldOrder) {
            if(!track.isPending() && track.hasDeliveryPoint()) {
                refPoints.add(new ArrayList<Location>(track.getLocations()));
            }
        }
		points.clear();
		// A leading pending track has no delivery point before it, so it stays first. oldOrder
		// must not be empty.
		if(oldOrder.get(0).isPending()) {
			points.add(oldOrder.get(0));
		}
		for(int i = 0; i < stops.length; i++) {
			DeliveryStop stop = stops[i];
            Track startPoint = null;
            List<Location> refPoint = null;
            if(i > 0) {
                DeliveryStop prev = stops[i - 1];
                // startPoint is the last placed delivery-point track, skipping a client track that
                // follows it. refPoint is set only when this stop came right before prev in the
                // old order.
                if(prev.getIndex() + 1 != stop.getIndex()) {
                    startPoint = points.get(points.size() - 1).isPending()?
                            points.get(points.size() - 2):
                            points.get(points.size() - 1);

                    if(prev.getIndex() == stop.getIndex() + 1) {
                        refPoint = refPoints.get(prev.getIndex());
                    }
                }
            }

			points.addAll(collectPoints(stop.getIndex(), oldOrder, startPoint, refPoint));
		}
		// A final track that is neither pending nor a delivery point closes the route. It is
		// redrawn as a two-point line only when the last stop's index is not the highest, meaning
		// a different stop now ends the route. stops must not be empty.
		Track last = oldOrder.get(oldOrder.size() - 1);
		if(!last.hasDeliveryPoint() && !last.isPending()) {
			if(stops.length - 1 != stops[stops.length - 1].getIndex()) {
				Track lastPlaced = points.get(points.size() - 1);
				Track lastSegment = lastPlaced.isPending()? points.get(points.size() - 2): lastPlaced;
				Location start = lastSegment.getLocations().get(lastSegment.getLocations().size() - 1);
				Location end = last.getLocations().get(last.getLocations().size() - 1);

				last.getLocations().clear();
				last.getLocations().add(start);
				last.getLocations().add(end);
				last.recalculate();
			}

			points.add(last);
		}
	}
}
