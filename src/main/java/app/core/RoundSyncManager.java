/*
 * Buffers positions and client records in a track database. On sync it writes each ilot's tracks
 * to an "<id>.rnt" file in the files directory. Both sync and reset close the store.
 */
package app.core;

import android.content.Context;

import java.util.List;

import model.ClientGroup;
import model.Route;
import model.Track;
import app.track.TrackDatabase;
import app.track3.TrackSaver;

public class RoundSyncManager {

    private final Context context;

    private final TrackDatabase store;

    public RoundSyncManager(final Context context) {
        this.context = context;
        this.store = new TrackDatabase(context);
    }

    private boolean exportTracks() {
        boolean exported = true;
        final List<Long> ilots = store.getIlotIds();
        for (final long id : ilots) {
            final List<Track> ilotTracks = store.loadTracks(id);
            for (final Track t : ilotTracks) {
                // Each track is recalculated before it is saved.
                t.recalculate();
            }
            final Route route = new Route(id, "");
            route.setTracks(ilotTracks);

            // An ilot without tracks is skipped and does not count as a failed export.
            if (route.hasTracks()) {
                final TrackSaver saver = new TrackSaver(context);
                // With &=, later ilots are still written after a failure, but a single failure
                // keeps the database from being cleared.
                exported &= saver.saveTrack(context.getFilesDir(), id + ".rnt", ilotTracks);
            }
        }
        return exported;
    }

    public void reset() {
        store.clearTracks();
        store.close();
    }

    /**
     * Tracks are cleared only after every track file is written; otherwise they stay for the next
     * sync. The store is closed on both paths.
     */
    public void sync() {
        if (store.hasTracks() && exportTracks()) {
            reset();
        } else {
            store.close();
        }
    }

    public void addRecord(final ClientGroup record) {
        store.updateClientTrack(record);
    }

    public void addPosition(final long id, final double lat, final double lon,
                            final double alt, final float speed, final float accuracy, final float bearing,
                            final long time) {
        store.insertTrack(id, lat, lon, alt, speed, accuracy, bearing, time);
    }

}
