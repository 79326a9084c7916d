/*
 * Writes a route's tracks to a file after tidying their location lists. saveTrack first cleans
 * each track's path, dropping inactive tracks left with one point. It then joins each track to the
 * last point of the previous track that has locations, and finally serializes the list and
 * replaces the file.
 */
package app.track3;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.track.TrackSerializer;
import route.tracker.PathCleaner;
import model.Track;

public class TrackSaver {

    protected Context context;

    public TrackSaver(Context context){
        this.context = context;
    }

    /**
     * Empty tracks are skipped and do not reset previous, so a track links to the last earlier
     * track with locations. A start within 15 metres of that end gets the end prepended: 10 metres
     * apart turns [b, c] into [end, b, c].
     */
    private void stitchSegments(List<Track> segments) {
        Track previous = null;
        for (Track t : segments) {
            if (t.getLocations().size() > 0) {
                if (previous != null) {
                    Location lastPoint = previous.getLocations().get(previous.getLocations().size() -1);
                    float distance = lastPoint.distanceTo(t.getLocations().get(0));
                    if (distance != 0){
                        // too far apart: keep only the joining point and the segment's last point
                        if (distance > 15.0F){
                            Location endPoint = t.getLocations().get(t.getLocations().size() -1);
                            t.getLocations().clear();
                            t.getLocations().add(lastPoint);
                            t.getLocations().add(endPoint);
                            t.markGap();
                        } else {
                            t.getLocations().add(0, lastPoint);
                        }
                    }
                }
                previous = t;
            }
        }
    }

    private void cleanSegments(List<Track> segments) {
        PathCleaner cleaner = new PathCleaner();
        Track s = null;
        Track second = null;
        for (int i = 0; i < segments.size(); ) {
            Track t = segments.get(i);
            if (t.getLocations().size() > 0) {
                cleaner.cleanPath(t.getLocations());

                // Inactive tracks cleaned down to one point are removed; i stays so the track
                // moving into the slot is checked.
                if (t.isActive() == false && t.getLocations().size() == 1){
                    segments.remove(i);
                } else {
                    // Active tracks fold their outside clients into their clients before being
                    // written.
                    if (t.isActive() && t.getGroup().getOutsideClients().size() > 0){
                        t.getGroup().getClients().addAll(t.getGroup().getOutsideClients());
                    }
                    if (s == null){
                        s = t;
                    } else if (second == null){
                        second = t;
                    }
                    i++;
                }
            } else {
                i++;
            }
        }

        // When the first kept track has a single point, that point's bearing is aimed at the
        // second point of the next kept track.
        if (s != null && s.getLocations().size() == 1 && second != null && second.getLocations().size() > 1){
            Location lastLocation = s.getLocations().get(0);
            lastLocation.setBearing(lastLocation.bearingTo(second.getLocations().get(1)));
        }
    }

    /**
     * Returns true only when the whole file was written.
     */
    public boolean saveTrack(File path, String routeTrackFile, List<Track> tracks) {
        cleanSegments(tracks);
        stitchSegments(tracks);

        byte[] data = new TrackSerializer().writeTracks(tracks);
        // A null result from the serializer skips writing and returns false; otherwise the
        // existing file is deleted and the bytes are written in one call.
        if (data != null) {
            File routeFile = new File(path, routeTrackFile);
            routeFile.delete();
            try (FileOutputStream fos = new FileOutputStream(routeFile)) {
                fos.write(data);
                return true;
            } catch (IOException e) {
                Log.e("TrackManager", e.getMessage(), e);
            }
        }
        return false;
    }
}
