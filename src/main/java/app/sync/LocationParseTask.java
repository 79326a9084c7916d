/*
 * Decodes a serialized track from a byte array into locations and derives a simplified copy with
 * DouglasPeucker, both on a background thread. A non-cancellable progress dialog covers the work.
 * onPostExecute dismisses the dialog and passes the full list and the simplified list to the
 * listener.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.sollafen.roundnavigation.R;

import java.util.List;

import app.track.TrackSerializer;
import app.util.DialogHelper;
import route.tracker.DouglasPeucker;

public class LocationParseTask extends AsyncTask<Void, Void, Void> {
    public interface LocationsListener {
        void onLocationsReady(List<Location> locations, List<Location> routeLocations);
    }

    private ProgressDialog dialog;
    private final Context context;
    private final LocationsListener listener;

    private final byte[] data;
    private List<Location> locations;
    private List<Location> routeLocations;

    public LocationParseTask(Context context, byte[] data, LocationsListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final TrackSerializer serializer = new TrackSerializer();
        locations = serializer.readLocations(data);

        // routeLocations is computed from the full list, which is kept unchanged alongside it.
        routeLocations = new DouglasPeucker().simplify(locations);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        DialogHelper.dismiss(dialog);
        listener.onLocationsReady(locations, routeLocations);
    }

    @Override
    protected void onPreExecute() {
        this.dialog = ProgressDialog.show(context, context.getString(R.string.loading_round_dlg_tile),
                context.getString(R.string.please_wait), true);
        dialog.setCancelable(false);
    }
}
