/*
 * Closes the current round on a background thread while a non-cancelable progress dialog is shown,
 * then notifies the caller. When a round is present, doInBackground runs these steps in order: it
 * drops duplicate clients per route, resets active demands and writes portage reports, prunes
 * same-day crl files, applies merges, writes cre reports, deletes or saves track files, and
 * finally writes every route. The map controller is stopped and the stored current round cleared
 * even when no round was given. The session mode is read once at construction and only affects the
 * crl step. onPreExecute shows the dialog that onPostExecute dismisses before calling the
 * listener.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.cli.BlockFileWriter;
import app.core.SessionStore;
import model.Client;
import model.Demand;
import model.Route;
import model.Round;
import model.Track;
import report.PlayReportManager;
import report.PortageReportManager;
import report.RecordReportManager;
import app.track3.MergeApplier;
import app.track3.TrackSaver;
import app.util.AppPrefs;
import app.util.DateUtils;
import app.util.DialogHelper;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import map.MapController;

public class ExitRoundTask extends AsyncTask<Void, Void, Void> {

    /**
     * Implemented by the caller and invoked on the UI thread after every background step has run
     * and the dialog has been dismissed.
     */
    public interface ExitCallback {
        void onRoundExited();
    }

    private final ExitCallback listener;
    private final Context context;
    private final Round round;
    private final MapController refresher;
    /**
     * Session value captured at construction; deleteOldCrlFiles does anything only when it is 2 or
     * 3.
     */
    private final int mode;
    private ProgressDialog progressDialog;

    public ExitRoundTask(Context context, MapController refresher, Round round, ExitCallback listener) {
        this.context = context;
        this.refresher = refresher;
        this.round = round;
        this.mode = SessionStore.getSession(context);
        this.listener = listener;
    }

    /**
     * Visits every track that has at least one location and clears the accepted flag and the
     * locate request on each active demand of its clients. A client with no demand is only logged
     * to crash debug, with its address id if it has an address. Each route with a portage report
     * then has "<routeId>.crar" written, and the route's portage file name is set only if that
     * file exists afterwards.
     */
    private void resetClientStates() {
        for (Route route : round.getRoutes()) {
            for (Track track : route.getTracks()) {
                // Tracks without any location are skipped, so their clients' demands keep their
                // current state.
                if (track.getLocations().size() > 0) {
                    for (Client client : track.getGroup().getClients()) {
                        if (client.getDemand() == null) {
                            if (client.getAddress() != null) {
                                AppPrefs.saveCrashDebug(context, "client id=" + client.getAddress().getId());
                            }
                        }
                        if (client.getDemand() != null && client.getDemand().isActive()) {
                            client.getDemand().setAccepted(0);
                            client.getDemand().setLocateRequest(Demand.DEFAULT);
                        }
                    }
                }
            }
            if (route.hasPortageReport()) {
                String fileName = route.getId() + ".crar";
                PortageReportManager manager = new PortageReportManager(context, fileName);
                manager.saveReport(route);
                if (manager.getFile().exists()) {
                    route.setPortageFile(fileName);
                }
            }
        }
    }

    /**
     * Within one route, keeps only the first client for each pair of address id and address
     * sequence, across all of the route's tracks. Example: if track A holds (X,1) and track B
     * holds (X,1) and (X,2), B's (X,1) is removed and (X,2) is kept. The map is rebuilt for each
     * route, so the same pair may still appear in two different routes.
     */
    private void removeDuplicateClients() {
        for (Route route : round.getRoutes()) {
            Map<String, List<Integer>> seen = new HashMap<String, List<Integer>>();
            for (Track track : route.getTracks()) {
                List<Client> clients = track.getGroup().getClients();
                int i = 0;
                // The index advances only when nothing is removed, because remove shifts the next
                // client into slot i.
                while (i < clients.size()) {
                    Client client = clients.get(i);
                    String id = client.getAddress().getId();
                    int sequence = client.getAddress().getAddressId();

                    List<Integer> sequences = seen.get(id);
                    if (sequences != null) {
                        if (sequences.contains(sequence)) {
                            clients.remove(i);
                            continue;
                        }
                        sequences.add(sequence);
                    } else {
                        List<Integer> newSequences = new ArrayList<Integer>();
                        newSequences.add(sequence);
                        seen.put(id, newSequences);
                    }
                    i++;
                }
            }
        }
    }

    /**
     * One writer is used for all routes; this runs last so the written routes carry the
     * deduplication, demand resets, merges and file names set earlier.
     */
    private void saveRoutes() {
        BlockFileWriter writer = new BlockFileWriter(context);
        for (Route route : round.getRoutes()) {
            writer.writeRoute(route);
        }
    }

    /**
     * Runs only in mode 2 or 3 and only when crl is enabled. If the report manager has a closing
     * time, a new report is written and its name is appended to the round's file list. Among the
     * names whose timestamp falls on today's date, every file except the latest is deleted.
     * Example: with today's "_1000.crl" and "_2000.crl" plus one from another day, only
     * "_1000.crl" is deleted.
     */
    private void deleteOldCrlFiles() {
        if (mode == 2 || mode == 3) {
            PlayReportManager manager = new PlayReportManager(context, round);
            if (round.isCrlEnabled()) {
                List<String> fileNames = round.getFileNames();
                if (manager.hasClosingTime()) {
                    manager.writeReport();
                    fileNames.add(manager.getFileName());
                }
                String currentDate = DateUtils.getCurrentDate(context);
                // If no name is dated today, the delete loop below matches nothing and no file is
                // removed.
                long latestTime = 0;
                for (String fileName : fileNames) {
                    // Takes the text between the first "_" and ".crl" as epoch milliseconds.
                    String timestamp = fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".crl"));
                    if (DateUtils.formatDateWithOffset(Long.valueOf(timestamp), context).equals(currentDate)) {
                        if (Long.valueOf(timestamp) > latestTime) {
                            latestTime = Long.valueOf(timestamp);
                        }
                    }
                }
                for (String fileName : fileNames) {
                    String timestamp = fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".crl"));
                    if (DateUtils.formatDateWithOffset(Long.valueOf(timestamp), context).equals(currentDate)) {
                        if (latestTime != Long.valueOf(timestamp)) {
                            new File(context.getFilesDir(), fileName).delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes "<routeId>.cre" for each route that has a portage report; it runs after applyMerges
     * in doInBackground.
     */
    private void writeCreFiles() {
        for (Route route : round.getRoutes()) {
            if (route.hasPortageReport()) {
                RecordReportManager manager = new RecordReportManager(context, route.getId() + ".cre");
                manager.writeReport(route);
            }
        }
    }

    /**
     * An unrecorded route has its track file deleted. A recorded route has its tracks saved as
     * "<id>.rnt".
     */
    private void deleteRouteFiles() {
        // Track files of unrecorded routes are removed only when a name is set; recorded routes
        // get a fresh saver for each route.
        for (Route route : round.getRoutes()) {
            boolean recorded = route.isRecorded();
            if (recorded == false && route.getTrackFile() != null) {
                new File(context.getFilesDir(), route.getTrackFile()).delete();
            }
            if (recorded) {
                TrackSaver saver = new TrackSaver(context);
                saver.saveTrack(context.getFilesDir(), route.getId() + ".rnt", route.getTracks());
            }
        }
    }

    /**
     * Delegates the whole round to MergeApplier; it runs before cre writing, track saving and
     * route writing so those outputs see the merged state.
     */
    private void applyMerges() {
        MergeApplier mergeApplier = new MergeApplier();
        mergeApplier.applyMerges(round);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null round skips every file step, but stopping the map controller and clearing the
        // current round still happen.
        if (round != null) {
            removeDuplicateClients();
            resetClientStates();
            deleteOldCrlFiles();
            applyMerges();
            writeCreFiles();
            deleteRouteFiles();
            saveRoutes();
        }
        if (refresher != null) {
            refresher.stop();
        }
        AppPrefs.clearCurrentRound(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is dismissed before the callback runs, so the listener never sees it still
        // showing.
        DialogHelper.dismiss(progressDialog);
        listener.onRoundExited();
    }

    @Override
    protected void onPreExecute() {
        // The last argument makes the dialog indeterminate, and it cannot be cancelled, so the
        // user waits for every step to finish.
        progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.exiting_round_dlg_tile),
                context.getString(R.string.please_wait),
                true);
        progressDialog.setCancelable(false);
    }
}
