package app.track2;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import model.Client;
import model.Track;

/**
 * Links tracks whose end and start points coincide exactly (distance 0); the 15 m tolerance in
 * TrackSync does not apply here.
 */
public class TrackChainer {
  /**
   * Precondition: every track has at least one point. Otherwise get() throws
   * IndexOutOfBoundsException. The first match in list order that is not yet chained wins.
   */
  private Track findSuccessor(Track track, List<Track> tracks, List<Track> chained) {
    // Find the successor track that we connect to later.
    Location last = track.getLocations().get(track.getLocations().size() - 1);
    Track successor = null;

    for (Track t : tracks) {
      if (t != track && successor == null && !chained.contains(t)) {
        // Find a track that has our track's end point as its beginning point.
        Location next = t.getLocations().get(0);
        float distance = last.distanceTo(next);

        if (distance == 0.0f) {
          successor = t;
        }
      }
    }

    return successor;
  }

  private Track findPredecessor(Track track, List<Track> tracks) {
    // Find the track that connects to ours earlier.
    Location first = track.getLocations().get(0);
    Track predecessor = null;

    for (Track t : tracks) {
      if (t != track && predecessor == null) {
        // Find a track that has our track's beginning point as its end point.
        Location previous = t.getLocations().get(t.getLocations().size() - 1);
        float distance = previous.distanceTo(first);

        if (distance == 0.0f) {
          predecessor = t;
        }
      }
    }

    return predecessor;
  }

  /**
   * Chains start at tracks with no predecessor, then at any track that no chain reached (one of a
   * closed loop, or a second track leaving the same point). Each chain grows until its last track
   * has no successor that is not yet chained, so every track is in exactly one chain.
   */
  private List<List<Track>> buildChains(List<Track> tracks) {
    List<List<Track>> chains = new ArrayList<List<Track>>();

    for (Track track : tracks) {
      // Build a list of predecessors for the track.
      Track pred = findPredecessor(track, tracks);

      if (pred == null) {
        // Present track is a good starting point.
        List<Track> trkList = new ArrayList<Track>();
        trkList.add(track);
        chains.add(trkList);
      }
    }

    boolean more = true;
    List<Track> link = null;
    Track last = null;
    Track temp = null;
    List<Track> chained = new ArrayList<Track>();

    for (int c = 0; chained.size() < tracks.size(); c++) {
      // Once every chain so far has grown, the first track that none reached starts the next.
      for (Track track : tracks) {
        if (c == chains.size() && !chained.contains(track)) {
          chains.add(new ArrayList<Track>(Collections.singletonList(track)));
        }
      }
      List<Track> chain = chains.get(c);
      chained.add(chain.get(0));
      more = true;

      while (more) {
        // Find successor.
        link = chain;
        last = link.get(link.size() - 1);
        temp = findSuccessor(last, tracks, chained);

        if (temp != null) {
          // Add to existing chain.
          link.add(temp);
          chained.add(temp);
        } else {
          more = false;
        }
      }
    }

    return chains;
  }

  /**
   * Only candidates that already have a track take part. A track with the same start and end as a
   * listed one, including the same Track object shared by several candidates, is not listed again;
   * its missing clients join that listed track. Order follows the HashMap's iteration order.
   */
  public List<List<Track>> chainTracks(Map<String, TrackSync.Candidate> candidates) {
    List<Track> tracks = new ArrayList<Track>();
    boolean added = false;
    int index = 0;
    Iterator<Map.Entry<String, TrackSync.Candidate>> iterator = candidates.entrySet().iterator();
    Track track = null;
    Track current = null;
    Location start = null;
    Location end = null;
    Location check = null;
    Location checkEnd = null;
    Iterator<Client> clients = null;

    while (iterator.hasNext()) {
      added = false;
      Map.Entry<String, TrackSync.Candidate> entry = iterator.next();
      track = entry.getValue().getTrack();

      if (track != null) {
        start = track.getLocations().get(0);
        end = track.getLocations().get(track.getLocations().size() - 1);

        // Merge the clients into any listed track with the same start and end point.
        for (index = 0; index < tracks.size(); index++) {
          current = tracks.get(index);
          check = current.getLocations().get(0);
          checkEnd = current.getLocations().get(current.getLocations().size() - 1);

          if (start.distanceTo(check) == 0.0f && end.distanceTo(checkEnd) == 0.0f) {
            clients = track.getGroup().getClients().iterator();

            while (clients.hasNext()) {
              Client c = clients.next();

              if (!current.getGroup().getClients().contains(c)) {
                current.getGroup().getClients().add(c);
              }
            }

            added = true;
          }
        }

        if (!added) {
          tracks.add(track);
        }
      }
    }

    // List of tracks that each start and end at different points.
    return buildChains(tracks);
  }
}
