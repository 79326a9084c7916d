package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.track.TrackSerializer;
import app.util.DialogHelper;
import app.util.LocationGeometry;
import map.MapController;
import route.tracker.DouglasPeucker;

/**
 * AsyncTask that builds the route from the user's route points and the found road segments.
 * Shows a progress dialog and posts the encoded route to the UI thread when done.
 */
public class RouteBuildTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private ProgressDialog progressDialog;
    private final MapController mapController;
    private final List<Location> inputPoints;
    private final List<Location> routePoints;
    private boolean incomplete;
    private byte[] encodedRoute;
    private final RouteCallback callback;


    public RouteBuildTask(Context context, MapController mapController, List<Location> inputPoints,
                          List<Location> routePoints, RouteCallback callback) {
        this.context = context;
        this.mapController = mapController;
        this.inputPoints = inputPoints;
        this.routePoints = routePoints;
        incomplete = false;
        encodedRoute = null;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.exiting_round_dlg_tile),
                context.getString(R.string.please_wait), true);
        progressDialog.setCancelable(false);
    }

    /**
     * Builds route from found segments to be used
     */
    private List<Location> assembleRoute(Map<List<Location>, List<Location>> foundSegments) {
        List<Location> route = new ArrayList<Location>();
        // check integrity of found segment map
        if (routePoints.size() - 1 != foundSegments.size()) {
            incomplete = true;
        }
        // for each portion in user route points
        for (int i = 0; i < routePoints.size() - 1; i++) {
            // getting portion limits
            Location start = routePoints.get(i);
            Location end = routePoints.get(i + 1);
            // flag for portion found
            boolean found = false;
            // looking for matching portion ends between user and found route
            for (List<Location> se : foundSegments.keySet()) {
                Location seStart = se.get(0);
                Location seEnd = se.get(1);
                // if there is a match
                if (seStart.distanceTo(start) == 0 && seEnd.distanceTo(end) == 0) {
                    // adding found segment
                    route.addAll(foundSegments.get(se));
                    found = true;
                }
            }
            // no match was found for current portion, then add incompleted portion
            if (!found) {
                // setting incomplete route trip flag
                incomplete = true;
                // adding incompleted portion
                LocationGeometry.addSegmentPoints(route, start, end, i == routePoints.size() - 2);
            }
        }
        // checking for identical succeeding points
        int index = 0;
        while (index < route.size() - 1) {
            Location first = route.get(index);
            Location second = route.get(index + 1);
            if (first.distanceTo(second) == 0) {
                route.remove(index);
            } else {
                index++;
            }
        }
        return route;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // getting found best road segments
        if (routePoints != null && inputPoints != null) {
            DouglasPeucker tracker = new DouglasPeucker();
            // launching route tracking
            tracker.simplify(inputPoints);
            List<Location> route = assembleRoute(tracker.getSegmentMap());
            // building and serializing user track
            if (incomplete) {
                TrackSerializer serializer = new TrackSerializer();
                encodedRoute = serializer.writeLocations(route);
            }
        }
        if (mapController != null) {
            mapController.pause();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // removing progress dialog
        DialogHelper.dismiss(progressDialog);
        // setting user info
        callback.onRouteBuilt(encodedRoute);
    }

    public interface RouteCallback {
        /**
         * Called on UI thread after route is built.
         *
         * @param encodedRoute Encoded route bytes, or null if no incomplete route was produced
         */
        void onRouteBuilt(byte[] encodedRoute);
    }

}
