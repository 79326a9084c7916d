/*
 * Writes a GPX file of route tracks off the UI thread while an indeterminate, non-cancellable
 * progress dialog is shown. The background step first rewrites each chosen route's block file,
 * then reloads their tracks through a temporary round, then groups the tracks per route and hands
 * them to the GPX exporter. The resulting file, or null, reaches the listener on the UI thread
 * after the dialog is dismissed.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.Round;
import model.Route;
import model.Track;
import app.cli.BlockFileWriter;
import app.track3.TrackLoader;
import app.util.DialogHelper;
import app.util.GpxExporter;

public class ExportTrackTask extends AsyncTask<Void, Void, File> {
    public interface ExportListener {
        /** file is null when the GPX file could not be written. */
        void onExported(File file);
    }

    private final Context context;
    private ProgressDialog dialog;
    private final int index;
    private final List<Route> routes;
    private final String defaultName;
    private final ExportListener listener;

    public ExportTrackTask(Context context, List<Route> routes, int index, String defaultName, ExportListener listener) {
        this.context = context;
        this.routes = routes;
        this.index = index;
        this.defaultName = defaultName;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Void... params) {
        final TrackLoader loader = new TrackLoader(context);
        final List<List<Track>> tracks = new ArrayList<>();
        String exportName;

        // A non-negative index exports only that route and must be below routes.size(). A negative
        // index exports every route that has tracks. The routes' tracks are loaded with the
        // clients of their client files, as the other screens load them, for the clients' names.
        final List<Route> chosen = index >= 0 ? routes.subList(index, index + 1) : routes;
        // Rewrites each chosen route's block file in the app's files directory before the tracks
        // are reloaded below.
        for (Route route : chosen) {
            new BlockFileWriter(context).writeRoute(context.getFilesDir(), route);
        }
        // The chosen routes are wrapped in a temporary Round named with defaultName so the loader
        // can reload them; RoundLoadTask sets this same flag to true only in mode 3.
        loader.reloadRoutes(new Round(0, defaultName, chosen, 0), false);
        if (index >= 0) {
            exportName = routes.get(index).getName();
            tracks.add(routes.get(index).getTracks());
        } else {
            exportName = defaultName;
            // In the all-routes case, routes without a track file are skipped, so tracks can hold
            // fewer lists than there are routes; with three routes of which two have track files,
            // it holds two lists.
            for (Route route : routes) {
                if (route.getTrackFile() != null) {
                    tracks.add(route.getTracks());
                }
            }
        }

        // Passes one track list per exported route, together with exportName, which is either the
        // single route's name or defaultName.
        return GpxExporter.exportGpx(tracks, context, exportName);
    }

    @Override
    protected void onPostExecute(File result) {
        DialogHelper.dismiss(dialog);
        listener.onExported(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setTitle(context.getString(R.string.export_track));
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Cancellation only dismisses the dialog; the listener is not called.
     */
    @Override
    protected void onCancelled(File result) {
        DialogHelper.dismiss(dialog);
    }
}
