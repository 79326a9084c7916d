/*
 * Turns downloaded round archives into usable files. Each zip under the root folder in the app's
 * files directory is checked, unpacked and deleted, and the .cli and .rnt files it holds are
 * validated. Next, every route of each selected round must have its .cli file in that folder, and
 * for one fixed publisher the tracks are merged and the merged ids collected. title and message
 * hold the error found, and onPostExecute passes the result, those texts and the ids to the
 * listener.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.core.RoundDownloadController;
import app.core.ZipManager;
import app.cli.BlockFileWriter;
import app.cli.CliParseResult;
import model.Route;
import model.Track;
import app.net.ServerConfig;
import app.track2.TrackSync;
import app.track3.TrackLoader;
import app.util.DialogHelper;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrepareRoundsTask extends AsyncTask<Void, Integer, Boolean> {
    public interface PrepareListener {
        void onPrepared(boolean success, String errorTitle, String errorMessage, List<Long> ids);

        void onPrepareCancelled();
    }

    private ProgressDialog dialog;
    private final Context context;
    private final List<String> fileNames;
    private final String prefix;
    private PrepareListener listener;
    private final List<RoundDownloadController.SelectableRound> roundEntries;
    /**
     * Filled only when every check passes and the publisher matches; otherwise it stays empty.
     */
    private final List<Long> ids;

    /**
     * Empty until an error is found, so a successful run passes two empty texts to the listener.
     */
    private String title;
    private String message;

    public PrepareRoundsTask(Context context, List<String> fileNames,
                             String rootFolder, List<RoundDownloadController.SelectableRound> roundEntries, PrepareListener listener) {
        this.context = context;
        this.prefix = rootFolder;
        this.listener = listener;
        this.fileNames = fileNames;
        this.roundEntries = roundEntries;
        this.ids = new ArrayList<>();
        this.title = new String();
        this.message = new String();
    }

    /**
     * For each selected round, every route must have "<route id>.cli" in the root folder. The
     * folder is listed once and the names are compared exactly.
     */
    private boolean checkCliFiles() {
        final File rootDirectory = new File(context.getFilesDir(), prefix);
        List<String> files = new ArrayList<>(Arrays.asList(rootDirectory.list()));

        String routeName = new String();
        boolean isComplete = true;

        for (RoundDownloadController.SelectableRound entry: roundEntries) {
            if (!entry.isSelected()) {
                continue;
            }

            for (Route route : entry.getRound().getRoutes()) {
                String fileName = route.getId() + ".cli";
                if (!files.contains(fileName)) {
                    // When several rounds lack files, the message names the last such round in
                    // iteration order.
                    routeName = entry.getRound().getName();
                    isComplete = false;
                }
            }
        }

        if (!isComplete) {
            title = context.getString(R.string.cli_file_missing_title);
            message = context.getString(R.string.cli_file_missing_msg, routeName);
        }

        return isComplete;
    }

    // Returns true when a .cli or .rnt file of the archive is in error.
    private boolean validateArchive(List<File> files) {
        boolean cliFileInError = false;
        CliParseResult cliValidation = null;

        boolean rntFileInError = false;
        String fileName = new String();
        String rntFileName = new String();
        final BlockFileWriter writer = new BlockFileWriter(context);
        final TrackLoader trackLoader = new TrackLoader(context);

        for (File file : files) {
            // Only the first failing .cli file is recorded, because later .cli files are skipped
            // once one fails; .rnt files are handled the same way.
            if (file.getName().endsWith(".cli") && !cliFileInError) {
                cliValidation = writer.parseFile(file);
                cliFileInError = cliValidation.isError();

                if (cliFileInError) {
                    fileName = file.getName();
                }
            }

            if (file.getName().endsWith(".rnt") && !rntFileInError) {
                // A .rnt file counts as broken when the loader returns null for it. Its path is
                // the root folder prefix plus the file name, relative to the app files directory.
                final List<Track> tracks = trackLoader.readTrackFile(context.getFilesDir(), prefix + file.getName());
                rntFileInError = tracks == null;

                if (rntFileInError) {
                    rntFileName = file.getName();
                }
            }
        }

        //Build error title and message if needed
        if (cliFileInError) {
            // A .cli error wins over a .rnt error when both occur. The details name the duplicated
            // id when there is one, otherwise the parser's message, otherwise the generic
            // no-detail text.
            final String details = cliValidation.getDuplicateId() != null ?
                    context.getString(R.string.cli_file_error_msg_duplicated_id, cliValidation.getDuplicateId()) :
                    context.getString(R.string.cli_file_error_msg_comp, cliValidation.getErrorMessage() != null ?
                            cliValidation.getErrorMessage() : context.getString(R.string.cli_file_error_msg_none));

            title = context.getString(R.string.cli_file_error_title);
            message = context.getString(R.string.cli_file_error_msg, fileName) + details;
        } else if (rntFileInError) {
            title = context.getString(R.string.rnt_file_error_title);
            message = context.getString(R.string.rnt_file_error_msg, rntFileName);
        }

        return cliFileInError || rntFileInError;
    }

    /**
     * Compares the configured publisher with one fixed name; only that publisher gets the track
     * merge step.
     */
    private boolean isPartnerPublisher() {
        final ServerConfig config = new ServerConfig(context);
        final String publisher = config.getPublisher();
        return publisher.equals("Northwind-Press");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final ZipManager zm = new ZipManager(context);
        boolean isValid = true;
        for (String fileName : fileNames) {
            final File fileToUnzip = new File(context.getFilesDir(), prefix + fileName);

            // After the first failing archive, the remaining archives are no longer checked or
            // unpacked, but each one is still deleted below.
            if (isValid) {
                //Validate zip integrity
                if (!zm.isValidZip(fileToUnzip)) {
                    title = context.getString(R.string.corrupted_archive_title);
                    message = context.getString(R.string.corrupted_archive_msg);
                    isValid = false;
                } else {
                    //Unzip downloaded file
                    List<File> list = zm.unzip(fileToUnzip, new File(context.getFilesDir(), prefix));
                    // validateArchive returns true on error, hence the negation.
                    isValid = !validateArchive(list);
                }
            }

            //Delete zip file
            fileToUnzip.delete();
        }

        // The .cli completeness check runs only when every archive passed, so its message never
        // replaces an archive error.
        if (isValid) {
            isValid = checkCliFiles();
        }

        if (isValid && isPartnerPublisher()) {
            final TrackSync trackSync = new TrackSync(context, roundEntries, prefix);

            // Tracks are cleaned up before the merged tracks are saved, and the saved ids are
            // collected for the listener.
            trackSync.cleanupTracks();

            ids.addAll(trackSync.saveMergedTracks());
        }

        return isValid;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DialogHelper.dismiss(dialog);

        listener.onPrepared(result, title, message, ids);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setTitle(R.string.preparing_rounds_title);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onCancelled(Boolean result) {
        DialogHelper.dismiss(dialog);
        listener.onPrepareCancelled();
    }
}
