/*
 * Drives a round download session: it fetches the remote round list, chooses rounds automatically
 * or through a picker, downloads their archives, has them prepared, then installs the files and
 * reports the outcome. The local rounds given through setRounds decide the path after the list
 * arrives: with local rounds the choice is automatic, and with none the user picks.
 * selectableRounds carries the remote rounds and their selection flags through the picker, the
 * archive download and preparation, and updatedRounds holds the rounds taken in the current
 * archive download. Each download or preparation result clears its task reference and removes the
 * staging directory under the app's files directory.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import app.cli.BlockFileWriter;
import model.Round;
import model.Route;
import app.net.ServerConfig;
import report.RecordReportManager;
import app.sync.DownloadTask;
import app.sync.PrepareRoundsTask;
import app.track3.TrackLoader;
import app.ui.RoundListAdapter;
import app.util.DialogHelper;
import app.util.PathUtil;

/**
 * Flow: startDownload fetches tournees.xml. onFileDownloaded either selects every known local
 * round still on the server or shows a picker. startArchiveDownload fetches "<id>.zip" for the selected
 * rounds. onFilesDownloaded starts preparation, and onPrepared moves the results into place and
 * notifies the callback.
 */
public class RoundDownloadController implements

        DownloadTask.SingleFileListener, // for tournees.xml download
        DownloadTask.FileListListener, // for round archive downloads
        PrepareRoundsTask.PrepareListener, RoundListAdapter.RoundToggleListener {

    /**
     * The trailing separator lets names be appended directly, as in DOWNLOAD_DIR + "tournees.xml",
     * and onPrepared strips this same segment to move files one level up.
     */
    public static final String DOWNLOAD_DIR = "download" + File.separator;
    private final Context context;

    /**
     * A mode of 1 keeps only rounds whose status is 1 from the remote list; any other value keeps
     * all of them.
     */
    private final int mode;

    // current list of rounds at synchronization time
    private List<Round> rounds;

    // list of rounds present on remote server
    private final List<SelectableRound> selectableRounds;

    // list of rounds with updated data
    private List<Round> updatedRounds;

    /**
     * Set while a download runs and cleared in every download callback, so cancelTasks acts only
     * on a live task.
     */
    private DownloadTask downloadTask;

    private PrepareRoundsTask prepareTask;

    /**
     * Kept so that onChanged can enable or disable the picker's download button as the selection
     * changes.
     */
    private AlertDialog roundDialog;

    private final RoundsCallback callback;

    public RoundDownloadController(final Context context, final int mode,
                                   final RoundsCallback callback) {
        this.context = context;
        this.mode = mode;
        this.callback = callback;
        rounds = new ArrayList<>();
        updatedRounds = new ArrayList<>();
        selectableRounds = new ArrayList<>();
    }

    /**
     * Rewrites per-route files for each updated round that contains at least one route listed in
     * idilots, and adds that round to roundTracks. For example, an updated round with routes 12
     * and 15 and idilots [15] matches, and both routes get new .cli and .cre files.
     */
    private void applyUpdatedRounds(final List<Long> idilots, final List<Round> roundTracks) {
        for (final Round r : updatedRounds) {
            // determine if round is associated to a synchronized illot
            boolean isRoundsUpdated = false;
            for (final Route route : r.getRoutes()) {
                if (idilots.contains(route.getId())) {
                    isRoundsUpdated = true;
                }
            }

            if (isRoundsUpdated) {
                roundTracks.add(r);

                final BlockFileWriter bfw = new BlockFileWriter(context);
                for (final Route route : r.getRoutes()) {
                    // Within a matched round, every route is rewritten, not only the routes listed
                    // in idilots.
                    route.setFileName(route.getId() + ".cli");
                    final File rnt = new File(context.getFilesDir(), route.getId() + ".rnt");
                    // The track file is set only when "<id>.rnt" already exists in the files
                    // directory; otherwise it is set to null.
                    route.setTrackFile(rnt.exists() ? rnt.getName() : null);
                    bfw.writeRoute(context.getFilesDir(), route);
                }
                // The routes are reloaded after their block files are written and before any .cre
                // report is written.
                new TrackLoader(context).reloadRoutes(r, false);
                for (final Route route : r.getRoutes()) {
                    final String creName = route.getId() + ".cre";
                    new RecordReportManager(context, creName).writeReport(route);
                    route.setCreFile(creName);
                }
            }
        }
    }

    /**
     * Direct children are deleted first, because File.delete removes a directory only when it is
     * empty.
     */
    private void deleteDownloadDir() {
        final File downloadDir = new File(context.getFilesDir(), DOWNLOAD_DIR);

        if (downloadDir.exists() && downloadDir.isDirectory()) {
            for (final File f : downloadDir.listFiles()) {
                f.delete();
            }
            downloadDir.delete();
        }
    }

    /**
     * Requests one "<id>.zip" per selected round from the login's "envoi/" folder under the data
     * URL. For example, selected rounds 7 and 9 give ["7.zip", "9.zip"].
     */
    private void startArchiveDownload() {
        final List<String> archiveNames = new ArrayList<>();
        for (final SelectableRound round : selectableRounds) {
            if (round.isSelected()) {
                archiveNames.add(round.getRound().getId() + ".zip");
            }
        }

        final CredentialStore credentialStore = new CredentialStore(context);
        final ServerConfig serverConfig = new ServerConfig(context);
        final String dataURL = serverConfig.getDataUrl() + credentialStore.getLogin()
                + File.separator + "envoi/";
        final File dir = new File(context.getFilesDir(), DOWNLOAD_DIR);
        // mkdir returns false when the directory already exists, and this code ignores that
        // result.
        dir.mkdir();

        downloadTask = new DownloadTask(context, dataURL, archiveNames, credentialStore.getLogin(),
                credentialStore.getPassword(), dir, this);
        downloadTask.execute();
    }

    /**
     * Each non-empty list of space-separated round names becomes one formatted sentence, and the
     * sentences are joined by newlines. For example, omitted [A], updated [B, C] and no tracks
     * give two lines. The updated names come from updatedRounds, not from a parameter.
     */
    private void showUpdateResult(final List<Round> omittedRounds,
                                  final List<Round> roundsWithTracks) {
        String omitedRoundNames = "";
        for (final Round r : omittedRounds) {
            omitedRoundNames += r.getName() + " ";
        }

        String roundUpdates = "";
        for (final Round r : updatedRounds) {
            roundUpdates += r.getName() + " ";
        }

        String roundWithTracks = "";
        for (final Round r : roundsWithTracks) {
            roundWithTracks += r.getName() + " ";
        }

        String message = "";
        if (omitedRoundNames.length() > 0) {
            message += context.getString(R.string.failed_round_updated_msg, omitedRoundNames);
        }

        if (roundUpdates.length() > 0) {
            if (message.length() > 0) {
                message += "\n";
            }
            message += context.getString(R.string.success_round_updated_msg, roundUpdates);
        }

        if (roundWithTracks.length() > 0) {
            if (message.length() > 0) {
                message += "\n";
            }
            message += context.getString(R.string.success_round_updated_track_msg, roundWithTracks);
        }

        showMessage(context.getString(R.string.round_updated_title), message);
    }

    private void showRoundPicker(final List<String> roundNames) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final RoundListAdapter adapter = new RoundListAdapter(context, selectableRounds, this);
        final ListView roundListView = new ListView(context);
        roundListView.setAdapter(adapter);
        roundListView.setFastScrollEnabled(true);
        roundListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        builder.setView(roundListView);
        // The title is formatted with the count of remote rounds.
        builder.setTitle(context.getString(R.string.download_round_title, selectableRounds.size()));
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                startArchiveDownload();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        roundDialog = builder.show();
        // The button can be looked up only after show(). It starts disabled because every
        // SelectableRound is created unselected.
        roundDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void showMessage(final String title, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Selects each remote round whose id matches a local round and marks unmatched local rounds as
     * omitted. Any match starts the archive download without a picker. With no match, only the
     * summary is shown, listing every local round as omitted.
     */
    private void processSelection() {
        final List<Round> omittedRounds = new ArrayList<>();

        boolean hasSelection = false;
        // determine if each local round still exists remotely
        for (final Round round : rounds) {
            boolean found = false;
            for (final SelectableRound selectableRound : selectableRounds) {
                if (round.getId() == selectableRound.getRound().getId()) {
                    selectableRound.setSelected(true);
                    found = true;
                    hasSelection = true;
                }
            }
            if (!found) {
                omittedRounds.add(round);
            }
        }

        if (hasSelection) {
            startArchiveDownload();
        } else {
            showUpdateResult(omittedRounds, new ArrayList<>());
        }
    }

    /**
     * allows refreshing round dialog upon selection change
     */
    @Override
    public void onChanged() {
        // ensure that at least one item is selected
        boolean isEmpty = true;
        // The loop checks every round without stopping early; one selected round is enough to
        // enable the button.
        for (final SelectableRound round : selectableRounds) {
            if (round.isSelected()) {
                isEmpty = false;
            }
        }
        roundDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!isEmpty);
    }

    @Override
    public void onDownloadCancelled() {
        downloadTask = null;
        deleteDownloadDir();
    }

    @Override
    public void onFilesDownloaded(final boolean isSuccess, final int httpCode,
                                  final List<String> downloadedFiles) {
        downloadTask = null;
        // The list is cleared even on failure, so it never keeps rounds from an earlier download.
        updatedRounds.clear();
        if (isSuccess && httpCode == HttpURLConnection.HTTP_OK) {
            // updatedRounds is filled before preparation starts, so onPrepared compares local
            // rounds against exactly the rounds downloaded here.
            for (final SelectableRound round : selectableRounds) {
                if (round.isSelected()) {
                    updatedRounds.add(round.getRound());
                }
            }
            prepareTask = new PrepareRoundsTask(context, downloadedFiles, DOWNLOAD_DIR,
                    selectableRounds, this);
            prepareTask.execute();
        } else {
            deleteDownloadDir();
            DialogHelper.showHttpError(context, httpCode, null);
        }
    }

    @Override
    public void onFileDownloaded(final boolean isSuccess, final int httpCode,
                                 final String fileName) {
        // Only a "tournees.xml" result is handled; a file with any other name just leads to
        // cleanup.
        downloadTask = null;
        if (isSuccess && httpCode == HttpURLConnection.HTTP_OK) {
            if (fileName.equals("tournees.xml")) {
                // retrieve data from file
                selectableRounds.clear();
                // The list is parsed before deleteDownloadDir runs, since the file sits in the
                // staging directory.
                final File file = new File(context.getFilesDir(), DOWNLOAD_DIR
                        + "tournees.xml");

                final RoundXmlStore store = new RoundXmlStore(file);
                final List<Round> remoteRounds = (mode == 1) ? store.loadActiveRounds() : store
                        .loadRounds();

                final List<String> roundNames = new ArrayList<>();
                for (final Round round : remoteRounds) {
                    selectableRounds.add(new SelectableRound(round, false));
                    roundNames.add(round.getName());
                }

                deleteDownloadDir();
                // If neither side has rounds, a message is shown. If local rounds exist, selection
                // is automatic, even when the remote list is empty and every local round ends up
                // omitted. If only remote rounds exist, the picker opens.
                if (roundNames.size() == 0 && rounds.size() == 0) {
                    DialogHelper.showMessage(context, R.string.no_round_available_title,
                            R.string.no_round_available_msg);
                } else if (rounds.size() > 0) {
                    processSelection();
                } else {
                    showRoundPicker(roundNames);
                }
            } else {
                deleteDownloadDir();
            }
        } else {
            DialogHelper.showHttpError(context, httpCode, null);
            deleteDownloadDir();
        }
    }

    @Override
    public void onPrepared(final boolean isSuccess, final String title, final String message,
                           final List<Long> idIllots) {
        // On success, staged files are moved into the files directory before any route files are
        // rewritten.
        prepareTask = null;
        if (isSuccess) {
            // move files out of the download directory
            for (final File f : new File(context.getFilesDir(), DOWNLOAD_DIR).listFiles()) {
                f.renameTo(new File(PathUtil.replacePathSegment(f.getPath(), DOWNLOAD_DIR, "")));
            }

            final List<Round> omittedRounds = new ArrayList<>();
            for (final Round r : rounds) {
                boolean remoteRoundUpdated = false;
                for (final Round newR : updatedRounds) {
                    if (r.getId() == newR.getId()) {
                        remoteRoundUpdated = true;
                    }
                }

                // Here a local round counts as omitted only when it was not downloaded and is
                // updatable. This differs from processSelection, which omits rounds missing from
                // the remote list.
                if (!remoteRoundUpdated && r.isUpdatable()) {
                    omittedRounds.add(r);
                }
            }

            final List<Round> roundTracks = new ArrayList<>();
            if (idIllots.size() > 0) {
                applyUpdatedRounds(idIllots, roundTracks);
            }

            // The summary dialog appears only when something was omitted or had tracks, but the
            // callback runs on every success.
            if (omittedRounds.size() > 0 || roundTracks.size() > 0) {
                showUpdateResult(omittedRounds, roundTracks);
            }

            // The callback receives the controller's own list, which the next archive download
            // clears and refills.
            callback.onRoundsChanged(updatedRounds);
        } else {
            showMessage(title, message);
        }

        // The staging directory is removed on both success and failure.
        deleteDownloadDir();
    }

    @Override
    public void onPrepareCancelled() {
        prepareTask = null;
        deleteDownloadDir();
    }

    /**
     * Clearing the references after cancelling makes a repeated call do nothing.
     */
    public void cancelTasks() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (prepareTask != null) {
            prepareTask.cancel(true);
            prepareTask = null;
        }
    }

    /**
     * The contents are copied into the controller's own list. This must happen before the round
     * list arrives, because onFileDownloaded reads it to choose between automatic selection and
     * the picker.
     */
    public void setRounds(final List<Round> rounds) {
        this.rounds.clear();
        this.rounds.addAll(rounds);
    }

    /**
     * Fetches tournees.xml from the login's folder under the data URL into the staging directory;
     * onFileDownloaded receives the result.
     */
    public void startDownload() {
        final CredentialStore credentialStore = new CredentialStore(context);
        final String dataURL = new ServerConfig(context).getDataUrl() + credentialStore.getLogin()
                + File.separator;
        final File dir = new File(context.getFilesDir(), DOWNLOAD_DIR);
        dir.mkdir();

        downloadTask = new DownloadTask(context, dataURL, "tournees.xml",
                credentialStore.getLogin(), credentialStore.getPassword(), dir, this);
        downloadTask.execute();
    }

    public interface RoundsCallback {

        void onRoundsChanged(List<Round> updatedRounds);
    }

    /**
     * Pairs a remote round with its picker selection flag; the same instances are shared with
     * RoundListAdapter and PrepareRoundsTask.
     */
    public class SelectableRound {
        private Round round;
        private boolean selected;

        public SelectableRound(final Round round, final boolean selected) {
            this.round = round;
            this.selected = selected;
        }

        public Round getRound() {
            return round;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(final boolean selected) {
            this.selected = selected;
        }
    }

}
